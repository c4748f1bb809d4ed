/*
 * Wraps the reader SDK's ObuConnectManager behind a process-wide singleton that configures,
 * connects, queries and disconnects the OBU reader. It also supplies a DelegateHolder delegate
 * that routes config lookups, tracking events, failure reports and the card channel into app
 * services. connectReader is the only place the delegate is set, so it must run before the
 * delegate is in place. Separately, showGpsTip checks a config switch, the Android version and the
 * location providers, then either requests coarse location permission or shows a dialog that can
 * open the system location settings.
 */
package com.solnorix.etc.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.elvelin.gz.hcb.CardChannel;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.track.BusinessTracker;
import com.solnorix.etc.utils.ErrorReporter;
import com.solnorix.etc.utils.PluginConfigHelper;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.ConnectCallback;
import com.solnorix.etcobureader.reader.ObuConnectManager;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.etcobureader.utils.DelegateHolder;
import com.solnorix.host.client.umeng.UmengOnlineConfigManager;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

/**
 * 底层库中DelegateHolder的统一管理器
 */
public final class ObuReaderManager {
    /**
     * Created on the first getInstance call; the Context passed then is kept, and later arguments
     * are ignored.
     */
    private static ObuReaderManager instance = null;
    /**
     * Used only by the delegate's setCardChannel to reach CardHandleClient; the SDK calls in this
     * class use LogUtils.getContext() instead.
     */
    private final Context context;

    private ObuReaderManager(Context c) {
        this.context = c;
    }

    public static ObuReaderManager getInstance(Context c) {
        if (instance == null ) {
            instance = new ObuReaderManager(c);
        }
        return instance;
    }

    /**
     * 检测GPS位置开关是否打开，未打开时需要提示
     */
    private static boolean needGpsTip(Activity activity){
        // Returns false below Android M, so older versions get no tip and no permission request.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else if (!isLocationEnabled(activity)) {
            return true;
        } else {
            //检测是否有定位权限，没有则申请
            requestLocationPermission(activity);
        }
        // When location is on, the permission request may have fired, but the result is still
        // false, so no dialog appears.
        return false;
    }

    private static void requestLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is also the request code openLocationSettings uses.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    private static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isEnableNet =  locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isEnableGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Either provider is enough, so location from the network provider alone still suppresses
        // the tip.
        return isEnableNet || isEnableGps;
    }

    private static void openLocationSettings(Activity activity) {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(i,1);
    }

    public static void showGpsTip(final Activity activity) {
        // Any value other than the exact string "true" disables the tip; the default keeps it on
        // when getConfig falls back.
        String ifPopGpsTip = PluginConfigHelper.getConfig("etc_show_gps_tip","true");
        if (!"true".equals(ifPopGpsTip)) {
            return;
        }
        // Exceptions from the checks or the dialog setup are caught and printed, so an Exception
        // here does not propagate to the caller.
        try {
            if (!needGpsTip(activity)) {
                return ;
            }

            BusinessTracker.getInstance().track("etc_business_track",
                    "label_open_gsp_location",
                    "key_open_gps_tip_show",
                    Build.MODEL);
            AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setMessage(activity.getResources().getString(R.string.gps_tip));
            builder.setCancelButtonVisible(true);
            builder.setCancelButtonText(activity.getString(R.string.cancel));
            builder.setConfirmButtonTextColor(R.color.c8_blue_color);
            builder.setConfirmButtonText(activity.getString(R.string.open_gps));
            builder.setCancelListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder alertDialog) {
                    alertDialog.dismiss();
                    BusinessTracker.getInstance().track("etc_business_track",
                            "label_open_gsp_location",
                            "key_open_gps_tip_cancel",
                            1);
                }
            });
            builder.setConfirmListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder alertDialog) {
                    // Dismisses first, then records the tap, then opens settings with
                    // startActivityForResult so that the activity gets a result when the user
                    // returns.
                    alertDialog.dismiss();
                    BusinessTracker.getInstance().track("etc_business_track",
                            "label_open_gsp_location",
                            "key_open_gps_tip_ok",
                            1);
                    openLocationSettings(activity);
                }
            });
            builder.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This class never calls these methods itself; connectReader hands the object to
     * DelegateHolder.
     */
    private final DelegateHolder.Delegate callback = new DelegateHolder.Delegate() {
        @Override
        public String lookup(String key) {
            // Passes an empty string as the default value for missing keys.
            return UmengOnlineConfigManager.getParamValue(key, "");
        }

        @Override
        public void logWithObject(String tag, String module, String action, Object object) {
            BusinessTracker.getInstance().track(tag, module, action, object);
        }

        @Override
        public void logWithInt(String tag, String module, String action, int data) {
            // Integer log events go to the HTTP failure reporter, not to the business tracker that
            // logWithObject uses.
            ErrorReporter.reportHttpFailure(tag, module, action, data);
        }

        @Override
        public void setCardChannel(CardChannel channel) {
            // Catches and prints any Exception, so a failure while setting the channel does not
            // propagate out of this delegate method.
            try {
                CardHandleClient.getInstance(context).setCardChannel(channel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 释放SDK创建的对象
     */
    public void releaseReader() {
        // Each SDK method here null-checks the manager before use; without one, the call does
        // nothing.
        ObuConnectManager connectManager = ObuConnectManager.getInstance(LogUtils.getContext());
        if (connectManager != null) {
            connectManager.disconnect();
        }
    }

    /**
     * 获取SDK中的ObuReader实例，
     * 尽量不要频繁的直接调用与之相关的方法
     */
    public ObuReader getReader() {
        ObuReader reader = null;
        ObuConnectManager connectManager = ObuConnectManager.getInstance(LogUtils.getContext());
        if (connectManager != null) {
            // Stays null when no connect manager exists, so callers must handle a null reader.
            reader = connectManager.getObuReader();
        }
        return reader;
    }

    /**
     * 配置ObuReader相关的连接参数
     */
    public void configureReader(int type) {
        ObuConnectManager connectManager = ObuConnectManager.getInstance(LogUtils.getContext());
        if (connectManager != null) {
            connectManager.setConnectType(type);
        }
    }

    /**
     * 注册底层库的代理，并使用传入的回调开始连接
     */
    public void connectReader(final ConnectCallback connectionCallback) {
        ObuConnectManager connectManager = ObuConnectManager.getInstance(LogUtils.getContext());
        // The delegate is set before connect, and it is set even when no manager exists.
        DelegateHolder.getInstance().setDelegate(callback);
        if (connectManager != null) {
            connectManager.connect(connectionCallback );
        }
    }

    public boolean isReaderConnected() {
        // Reports false when no manager exists rather than throwing.
        return ObuConnectManager.getInstance(LogUtils.getContext()) != null
                ? ObuConnectManager.getInstance(LogUtils.getContext()).isConnected() : false;
    }
}
