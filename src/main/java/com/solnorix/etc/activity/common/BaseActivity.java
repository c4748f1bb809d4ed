/*
 * Base for the plugin's pages. onCreate records the page in ActivityStack, prepares NFC foreground
 * dispatch for IsoDep cards, inflates the subclass layout and wires the optional title bar, then
 * calls initHeader, initData, bindViews and bindListeners in that order. NFC dispatch is turned on
 * in onResume and off in onPause, and a tag arriving through onNewIntent is passed to
 * OnlyNfcReader. Subclasses can opt into a shared Bluetooth/OBU receiver, send an OBU-disconnect
 * broadcast that this receiver also listens for, and show one reusable progress dialog guarded by
 * the destroyed flag.
 */
package com.solnorix.etc.activity.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.View;

import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.etc.receiver.BluetoothStatusReceiver;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.OnlyNfcReader;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;
import com.solnorix.plugincommons.app.BaseManagerActivity;
import com.solnorix.plugincommons.widget.titlebar.TitleBarView;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.utils.Logger;

public abstract class BaseActivity extends BaseManagerActivity implements BaseTitleBar.ButtonClickListener {
    protected TitleBarView titleBar;
    /**
     * Set first in onCreate and used as the Context for dialogs and the OBU reader manager.
     */
    protected Activity activity;
    private BluetoothStatusReceiver bluetoothReceiver;
    private AlertDialogBuilder progressDialog;
    /**
     * Set in onDestroy; showProgress and dismissProgress do nothing once it is true.
     */
    protected boolean destroyed = false;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;

    /**
     * 界面跳转
     *
     * @param clazz Activity类
     */
    public static void launchActivity(Context context, Class<?> clazz) {
        // When context is a BaseActivity, this call reaches the startActivity override below, so
        // the slide transition plays; a null context starts nothing.
        if (context != null) {
            Intent intent = new Intent(context, clazz);
            context.startActivity(intent);
        }
    }

    /**
     * 界面跳转
     *
     * @param clazz  Activity类
     * @param extras 附加参数
     */
    public static void launchActivityWithExtras(Context context, Class<?> clazz, Bundle extras) {
        if (context != null) {
            Intent intent = new Intent(context, clazz);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before any hook runs, because subclasses use it in initData and in their
        // listeners.
        activity = this;
        ActivityStack.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP sends a scanned tag back to this running page through onNewIntent instead of
        // stacking a new copy. FLAG_MUTABLE lets the system add the tag extras to the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
        // Only cards that expose IsoDep are dispatched to this page.
        techLists = new String[][]{{IsoDep.class.getName()}};
        setContentView(getLayoutRes());

        // The view is optional; when a layout has no R.id.title_bar, all title setup is skipped.
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setOnBtnClickListener(this);
            titleBar.setLeftBtnCompoundDrawablePadding(15);
            titleBar.setLeftBtnCompoundDrawables(getResources().getDrawable(R.drawable.icon_nav_arrow_back), null, null, null);
            // A title of 0 means no title, so the layout's own text is kept.
            if (getTitleRes() > 0) {
                titleBar.setTitleText(getString(getTitleRes()));
            }
        }

        // Views must be found in initHeader before initData fills them, as LockDevicesActivity
        // does.
        initHeader();
        initData();
        bindViews();
        bindListeners();
    }


    @StringRes
    protected int getTitleRes() {
        // Subclasses can override either getTitleRes or getPageTitle to set the title.
        return getPageTitle();
    }

    @StringRes
    protected int getPageTitle() {
        return 0;
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    protected void initHeader() {
    }

    protected void initData() {
    }

    protected void bindViews() {
    }

    protected void bindListeners() {
    }

    @Override
    public void onLeftBtnClick(View target) {
        goBack();
    }

    @Override
    public void onRightBtnClick(View targets) {

    }

    protected void goBack() {
        // Goes through the finish override below, so leaving plays the reverse slide.
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @SuppressLint("NewApi")
    private void enableNfcForegroundDispatch() {
        // The adapter is null on devices without NFC; dispatch is then never enabled.
        if (nfcAdapter != null && pendingIntent != null && intentFilters != null && techLists != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Dispatch must stop before the page leaves the foreground; onResume turns it back on.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failure is only logged, and the page keeps working without NFC dispatch.
            enableNfcForegroundDispatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A card held to the phone's NFC while this page is in front is handed to the NFC reader.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            OnlyNfcReader.setTag(tag);
        }
    }

    protected void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // handleObuDisconnect sends this action, so a page holding this receiver gets its own
        // disconnect signal.
        filter.addAction("com.solnorix.etc.action.OUB_DISCONNECT");
        bluetoothReceiver = new BluetoothStatusReceiver();
        registerReceiverCompat(bluetoothReceiver, filter);
    }

    /**
     * Receivers stay open to broadcasts from outside as before; from Android 8 the flag says so,
     * which Android 14 requires of apps that target it.
     */
    protected void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    protected void unregisterBluetoothReceiver() {
        try {
            // The null check and the reset make a second call, or a call without registering
            // first, do nothing.
            if (bluetoothReceiver != null) {
                unregisterReceiver(bluetoothReceiver);
                bluetoothReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
        // Must run before destroyed is set, since dismissProgress is skipped once destroyed is
        // true.
        dismissProgress();
        destroyed = true;
    }

    /**
     * 处理obu异常断开
     *
     * @return 是否断开
     */
    protected boolean handleObuDisconnect() {
        boolean isDisConnect = false;
        //当用户选择obu读卡，并且obu异常断开
        if (!DeviceModelChecker.isSupported() && CardReadWayHelper.isObuReadWay() &&
                !ObuReaderManager.getInstance(activity).isReaderConnected()) {
            Logger.debug("isConnected", " readCard  OBU_DISCONNECT");
            sendBroadcast(new Intent("com.solnorix.etc.action.OUB_DISCONNECT"));
            isDisConnect = true;
        }
        return isDisConnect;
    }

    protected void dismissProgress(){

        if(!destroyed){
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    protected void showProgress(String msg){

        if(!destroyed){

            // One dialog is created on first use and reused, so later calls only replace the
            // message. It cannot be cancelled, so only dismissProgress closes it.
            if(progressDialog==null){
                progressDialog = new AlertDialogBuilder(activity, AlertDialogBuilder.TYPE_PROGRESS);
            }
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    protected Bundle getIntentExtras() {
        // Null when the page has no intent or the intent carries no extras.
        Bundle bundle = null;
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        return bundle;
    }
}
