/*
 * Shows whether the device was locked and lets the user act on it. The page cannot be left with
 * back or the title arrow: its button either exits every page in ActivityStack or asks
 * DeviceModel.lockDevice to lock the terminal and updates the text from the callback. Views are
 * found in initHeader, which BaseActivity runs before initData fills them. On supported device
 * models, onCreate then calls disableDeviceControl after all setup hooks have run.
 */
package com.solnorix.etc.activity.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solnorix.common.wiget.FlatButton;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.model.DeviceModel;
import com.solnorix.etc.model.ResultCallback;
import com.solnorix.etc.model.TerminalNumberModel;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.app.ActivityStack;

public class LockDevicesActivity extends BaseActivity {

    TextView tvUploadResult;

    TextView tvServerHint;

    FlatButton btnExitApp;

    TextView tvExceptionMessage;

    /**
     * Decides what the button does; lockDevice callbacks change it, so a success turns the next
     * tap into an exit.
     */
    private boolean locked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the views and listeners are already set up.
        if (DeviceModelChecker.isSupported()){
            disableDeviceControl();
        }
    }

    private void disableDeviceControl() {
        android.device.a device = new android.device.a();
        device.a(false);
    }

    @Override
    protected int getTitleRes() {
        return R.string.upload_exception;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.upload_exception_result;
    }

    @Override
    protected void initData() {
        super.initData();
        // With the arrow hidden, and onLeftBtnClick and onBackPressed empty, the button is the
        // only way off the page.
        titleBar.setLeftBtnVisibility(View.GONE);

        // A missing "isLocked" extra counts as not locked, so the page shows failure and offers to
        // apply the lock.
        locked = getIntent().getBooleanExtra("isLocked", false);
        btnExitApp.setText(locked ? R.string.exit_app : R.string.apply_lock);
        tvUploadResult.setText(locked ? R.string.locked_devices_suc : R.string.locked_devices_fail);
        tvUploadResult.setTextColor(locked ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));
        String tel = EtcUtils.getConfig("etc_server_tel");
        String hint = EtcUtils.getConfig("etc_message_lock_hint");
        // An empty configured phone number falls back to the built-in number string; the hint line
        // below falls back the same way.
        tvServerHint.setText(getString(R.string.server_tel,TextUtils.isEmpty(tel) ? new Object[] {getString(R.string.server_tel_num)}:new Object[]{tel}) );
        tvExceptionMessage.setText(TextUtils.isEmpty(hint) ? getString(R.string.lock_devices_message_hint) : hint);
    }

    @Override
    protected void initHeader() {
        super.initHeader();

        tvUploadResult = (TextView) findViewById(R.id.tv_upload_exception_result);
        tvServerHint = (TextView) findViewById(R.id.tv_server_hint);
        btnExitApp = (FlatButton) findViewById(R.id.btn_exit_app);
        tvExceptionMessage = (TextView) findViewById(R.id.tv_exception_message);
    }

    @Override
    public void onLeftBtnClick(View target) {
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        btnExitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    exitApp();
                } else {
                    // The callbacks update the same views and flag that initData set, so the page
                    // shows the newest result.
                    DeviceModel.lockDevice(activity, TerminalNumberModel.getDeviceInfo().getTerminalNo(), new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            tvUploadResult.setText(R.string.locked_devices_suc);
                            tvUploadResult.setTextColor(getResources().getColor(R.color.green));
                            locked = true;
                            btnExitApp.setText(R.string.exit_app);
                        }

                        @Override
                        public void onError(ErrorCode errorCode) {
                            tvUploadResult.setText(R.string.lock_fail);
                            // After a failure the button offers to lock again.
                            locked = false;
                            btnExitApp.setText(R.string.apply_lock);
                        }
                    });
                }
            }
        });
    }

    private void exitApp() {
        // Closes every page that BaseActivity.onCreate added to the stack, not only this one.
        ActivityStack.getInstance().finishAll();
    }

    @Override
    public void onBackPressed() {

    }
}
