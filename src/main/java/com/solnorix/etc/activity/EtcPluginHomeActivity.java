/*
 * Shows a home screen with four tappable rows: open card, recharge, open-card history and recharge
 * history. Three rows open their screens directly. Recharge first fetches the terminal number
 * through TerminalNumberModel, caches it when it is present, releases CardHandleClient and then
 * opens a read-card screen chosen by createReadCardIntent.
 */
package com.solnorix.etc.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.storage.cache.CacheStore;
import com.solnorix.admin.commons.listener.ViewClickListener;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.activity.launcher.ActivityLauncher;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.open.OpenCardCheckHistoryActivity;
import com.solnorix.etc.open.OpenCardMainPageActivity;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.Date;

public class EtcPluginHomeActivity extends BaseActivity {

    RelativeLayout openCardLayout;
    RelativeLayout rechargeLayout;
    RelativeLayout openCardListLayout;
    RelativeLayout rechargeRecordLayout;

    @Override
    protected int getPageTitle() {
        return R.string.tab_open_card;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_etc_plugin_main;
    }

    @Override
    protected void bindViews() {
        // bindListeners dereferences these four fields, so they must be set before it runs.
        super.bindViews();

        openCardLayout = findViewById(R.id.rl_open_card);
        rechargeLayout = findViewById(R.id.rl_recharge_card);
        openCardListLayout = findViewById(R.id.rl_open_card_list);
        rechargeRecordLayout = findViewById(R.id.rl_recharge_record);

    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        openCardLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openOpenCardPage();
            }
        });

        rechargeLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                startRecharge();
            }
        });

        openCardListLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openOpenCardRecords();
            }
        });

        rechargeRecordLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                openChargeRecords();
            }
        });
    }

    private void openOpenCardPage() {
        launchActivity(this, OpenCardMainPageActivity.class);
    }

    private void startRecharge() {
        // Recharge is not launched directly; it goes through the terminal-number fetch in
        // startWithAction first.
        startWithAction("Charge");
    }

    private void openOpenCardRecords() {
        launchActivity(this, OpenCardCheckHistoryActivity.class);
    }

    private void openChargeRecords() {
        // Recharge history skips the terminal fetch and the read-card screen, and is opened by
        // name through ActivityLauncher.
        ActivityLauncher.launch(this, "ChargeRecord");
    }

    /**
     * The fetch answers through the callback, and nothing is launched until onSuccess runs; an
     * error leaves the user on this screen.
     */
    private void startWithAction(final String action) {
        TerminalNumberModel.getInstance(TerminalNumberModel.class).fetchTerminalNumber(activity, new ResultCallback<DeviceInfo>() {
            @Override
            public void onSuccess(DeviceInfo deviceInfo) {
                try {
                    // Only a non-empty terminal number is cached, together with the current epoch
                    // milliseconds under last_get_tno_time.
                    if (!TextUtils.isEmpty(deviceInfo.getTerminalNo())) {
                        CacheStore.put("deviceInfo", deviceInfo);
                        CacheStore.put("last_get_tno_time", new Date().getTime());
                    }

                    // CardHandleClient is released before any read-card screen starts, whether or
                    // not the terminal number was cached.
                    CardHandleClient.release();

                    // Action strings are compared exactly, and any other action starts nothing.
                    // The two branches build the same intent and differ only in the action set on
                    // it.
                    if ("Charge".equals(action)) {
                        Intent intent = createReadCardIntent();
                        intent.setAction("Charge");
                        activity.startActivity(intent);
                    } else if ("ChargeRecord".equals(action)) {
                        Intent intent = createReadCardIntent();
                        intent.setAction("ChargeRecord");
                        activity.startActivity(intent);
                    }

                } catch (Exception e) {
                    // Any exception, including one from a null deviceInfo, is printed and
                    // swallowed, so no screen opens.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ErrorCode error) {

            }
        });
    }

    @NonNull
    private Intent createReadCardIntent() {
        // A supported device model reads the card directly and ignores any cached OBU. Otherwise
        // the user picks an OBU when none is cached under ObuDevice, and the Bluetooth reader
        // opens when one is.
        if (DeviceModelChecker.isSupported()) {
            return new Intent(activity, ReadCardActivity.class);
        } else if (CacheStore.get("ObuDevice") == null) {
            return new Intent(activity, ChooseObuActivity.class);
        } else {
            return new Intent(activity, EtcBluetoothReadCardActivity.class);
        }
    }

}
