/*
 * Lets the user pick an OBU model. initData first checks for Bluetooth LE support and a recent
 * enough Android version and warns if either is missing. Each row calls
 * CardReadWayHelper.initCardReader, stores its own "ObuDevice" value in CacheStore, and then
 * either returns to the Bluetooth read-card page or opens that page. Because ActivityLauncher
 * sends users here while "ObuDevice" is empty, making a pick also means later launches skip this
 * page.
 */
package com.solnorix.etc.activity.common;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.storage.cache.CacheStore;
import com.solnorix.common.dialog.AlertDialogBuilder;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;

public class ChooseObuActivity extends BaseActivity {
    @Override
    protected void initData() {
        super.initData();

        //系统版本不高于4.2，或不支持低功耗蓝牙时，提示设备不支持
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ||
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Both buttons close the dialog, but only the positive button also closes the page;
            // after cancel the user stays on this page.
            final AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity);
            alertDialog.setMessage(getString(R.string.device_not_support_bluetooth_4));
            alertDialog.setCancelable(false);
            alertDialog.setNegativeText(getString(R.string.cancel));
            alertDialog.setPositiveText(getString(R.string.close));
            alertDialog.setButtonTextColor(R.color.c8_blue_color);
            alertDialog.setNegativeListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder dialog) {
                    dialog.dismiss();
                }

            });

            alertDialog.setPositiveListener(new AlertDialogBuilder.DialogButtonListener() {
                @Override
                public void onClick(AlertDialogBuilder dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Replaces the listener BaseActivity set, so the back arrow calls closePage. titleBar is
        // used without a null check here, so the layout must contain R.id.title_bar.
        titleBar.setOnBtnClickListener(new BaseTitleBar.ButtonClickListener() {
            @Override
            public void onLeftBtnClick(View target) {
                closePage();
            }

            @Override
            public void onRightBtnClick(View targets) {

            }
        });

        // The phone-device row is hidden when any model is supported.
        if (DeviceModelChecker.isAnyModelSupported()) {
            findViewById(R.id.ll_phone_device).setVisibility(View.GONE);
        }

        // Each row writes a different "ObuDevice" value, which ActivityLauncher later checks to
        // skip this page.
        findViewById(R.id.ll_ju_li).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSanQinObu();
            }
        });
        findViewById(R.id.ll_jin_yi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseQianTongObu();
            }
        });
        findViewById(R.id.ll_ai_te_si).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseYueTongObu();
            }
        });
        findViewById(R.id.ll_yue_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseJinYiYueObu();
            }
        });
    }


    private void chooseYueTongObu() {
        CardReadWayHelper.initCardReader(activity);
        CacheStore.put("ObuDevice", "YueTongObu");
        navigateToReadCard();
    }

    private void chooseJinYiYueObu() {
        CardReadWayHelper.initCardReader(activity);
        CacheStore.put("ObuDevice", "JinYiYueObu");
        navigateToReadCard();
    }

    private void closePage() {
        finish();
    }

    private void chooseSanQinObu() {
        CardReadWayHelper.initCardReader(activity);
        CacheStore.put("ObuDevice", "SanQinObu");
        navigateToReadCard();
    }

    private void chooseQianTongObu() {
        //清除已保存的设备名称和地址
        CacheStore.remove("DeviceNameAddress");
        CardReadWayHelper.initCardReader(activity);
        CacheStore.put("ObuDevice", "QianTongObu");
        navigateToReadCard();
    }

    // 从蓝牙读卡页进入时直接返回，否则跳转到蓝牙读卡页
    private void navigateToReadCard() {
        // The calling page sets "BackPage"; without it, this page always opens the read-card page.
        String backPage = getIntent().getStringExtra("BackPage");
        if ("EtcBluetoothReadCardActivity".equals(backPage)) {
            // The pick went through initCardReader (NFC); the page returned to reads over the OBU.
            CardReadWayHelper.useObuReadWay();
            finish();
        } else {
            Intent intent = new Intent(activity, EtcBluetoothReadCardActivity.class);
            String action = getIntent().getAction();
            // A launch without an action continues as "Charge".
            intent.setAction(action == null ? "Charge" : action);
            // Any result the read-card page sets is passed back to whoever started this page for a
            // result, and this page finishes so it does not stay in the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);

            finish();
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.choose_obu;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_choose_obu;
    }

    @Override
    public void onBackPressed() {
        // Back only closes the page, the same as the title-bar arrow.
        closePage();
    }
}
