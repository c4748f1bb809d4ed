/*
 * Turns an action extra on the incoming intent into a screen launch. initHeader reads the action
 * and params extras, and bindViews then handles the action. etc_recharge runs the terminal-number
 * fetch and then the recharge launcher, while etc_recharge_record_list opens recharge history
 * directly. Both paths finish this activity after launching, and a failed fetch also finishes it;
 * an unknown or missing action leaves it open.
 */
package com.solnorix.etc.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.launcher.ActivityLauncher;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.Date;

public class PluginBridgeActivity extends BaseActivity {

    private String action = null;
    private String params = null;

    @Override
    protected int getPageTitle() {
        return 0;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_bridge;
    }

    @Override
    protected void initHeader() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("action")) {
                action = intent.getStringExtra("action");
            }

            if (intent.hasExtra("params")) {
                params = intent.getStringExtra("params");
            }
        }
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        // A null or empty action skips the switch, which would otherwise throw on a null string.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "etc_recharge":
                    startWithAction("Charge");
                    break;
                case "etc_recharge_record_list":
                    openRechargeRecord(this);
                    break;
                default:
                    break;
            }
        }
    }

    private void openCharge(Activity activity) {
        ActivityLauncher.launch(activity, "Charge");
        // finish is called right after the launch, so this activity is not left beneath the new
        // screen.
        finish();
    }

    private void openRechargeRecord(Activity activity) {
        ActivityLauncher.launch(activity, "ChargeRecord");
        finish();
    }

    private void startWithAction(final String action) {
        TerminalNumberModel.getInstance(TerminalNumberModel.class).fetchTerminalNumber(activity, new ResultCallback<DeviceInfo>() {
            @Override
            public void onSuccess(DeviceInfo deviceInfo) {
                try {
                    // Caching and release work as on the home screen, but a successful fetch here
                    // launches by name through ActivityLauncher instead of building a read-card
                    // intent.
                    if (!TextUtils.isEmpty(deviceInfo.getTerminalNo())) {
                        CacheStore.put("deviceInfo", deviceInfo);
                        CacheStore.put("last_get_tno_time", new Date().getTime());
                    }

                    CardHandleClient.release();

                    if ("Charge".equals(action)) {
                        openCharge(activity);
                    } else if ("ChargeRecord".equals(action)) {
                        openRechargeRecord(activity);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ErrorCode error) {
                // On a fetch error this activity is closed without launching anything.
                activity.finish();
            }
        });
    }
}
