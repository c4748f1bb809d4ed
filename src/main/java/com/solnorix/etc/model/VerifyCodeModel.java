/*
 * Asks the server to send a verification code to a phone, either as an SMS or by voice. Both send
 * methods build the same parameters and the same task, and differ only in the SMS endpoint.
 * Success is reported with a toast. Failures also go to the optional TaskCallback, which must be
 * set through setCallback before sending to hear of them.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.support.v4.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.event.TaskCallback;
import com.solnorix.etc.http.HostManager.HostType;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.lang.reflect.Type;

public class VerifyCodeModel extends BaseModel {

    /**
     * Optional, and only errors are passed to it; success never reaches it.
     */
    private TaskCallback<String> callback;

    public void setCallback(TaskCallback<String> callback) {
        this.callback = callback;
    }

    /**
     * 发送验证码
     */
    public void sendVerifyCode(final Activity context, final String phone, final boolean voice, boolean customCaptcha) {
        // mobile, type and bizDept are always sent; the custom template key is added only when
        // customCaptcha is true.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("mobile", phone);
        params.put("type", "VERIFICATION_CODE");
        params.put("bizDept", "etc");
        if (customCaptcha){
            params.put("customCaptchaTemplate","ETC_GD_OPENCARD_TEMPLATE");
        }
        BaseTask<String> sendVerifyCodeTask = new BaseTask<String>(context) {
            @Override
            protected void onSucceed(String result) {
                // Routed through onSendSuccess, which runs BaseTask's success handling and then
                // shows the sent toast.
                onSendSuccess(result);
            }

            @Override
            protected HostType getHostType() {
                // voice selects both host and path: true uses HostType.hostType with the voice
                // endpoint, false uses HostType.smsType with the SMS endpoint.
                return voice ? HostType.hostType : HostType.smsType;
            }

            @Override
            public Type getResultType() {
                return new TypeToken<String>() {
                }.getType();
            }

            @Override
            public String getApiPath() {
                return voice ? "/mobile/send-voide-sms" : "/verifycode/get.do";
            }

            @Override
            protected String getLoadingMessage() {
                return context.getString(R.string.sms_sending);
            }

            @Override
            protected boolean isSilent() {
                return false;
            }

            @Override
            public boolean isSecuredAction() {
                return true;
            }

            // Marked as needing no session while still being a secured action.
            @Override
            public boolean isNoSessionApi() {
                return true;
            }

            protected void onSendSuccess(String s) {
                super.onSucceed(s);
                ToastManager.getInstance().show(context.getString(R.string.verify_code_send_success));
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                // Runs after BaseTask's error handling; if no callback is set, the error goes no
                // further.
                if (VerifyCodeModel.this.callback != null) {
                    VerifyCodeModel.this.callback.onError(errorCode);
                }
            }
        };

        sendVerifyCodeTask.execute(new RequestParams(params));
    }

    /**
     * 发送验证码
     */
    public void sendWebVerifyCode(final Activity context, final String phone, final boolean voice, boolean customCaptcha) {
        // Same as sendVerifyCode except that the SMS path is /web/verify4code/get.do; voice
        // requests go to the same voice endpoint.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("mobile", phone);
        params.put("type", "VERIFICATION_CODE");
        params.put("bizDept", "etc");
        if (customCaptcha){
            params.put("customCaptchaTemplate","ETC_GD_OPENCARD_TEMPLATE");
        }
        BaseTask<String> sendVerifyCodeTask = new BaseTask<String>(context) {
            @Override
            protected void onSucceed(String result) {
                onSendSuccess(result);
            }

            @Override
            protected HostType getHostType() {
                return voice ? HostType.hostType : HostType.smsType;
            }

            @Override
            public Type getResultType() {
                return new TypeToken<String>() {
                }.getType();
            }

            @Override
            public String getApiPath() {
                // Only this non-voice path differs from sendVerifyCode.
                return voice ? "/mobile/send-voide-sms" : "/web/verify4code/get.do";
            }

            @Override
            protected String getLoadingMessage() {
                return context.getString(R.string.sms_sending);
            }

            @Override
            protected boolean isSilent() {
                return false;
            }

            @Override
            public boolean isSecuredAction() {
                return true;
            }

            @Override
            public boolean isNoSessionApi() {
                return true;
            }

            protected void onSendSuccess(String s) {
                // super.onSucceed is called from this helper because onSucceed above hands over
                // here instead of calling it itself.
                super.onSucceed(s);
                ToastManager.getInstance().show(context.getString(R.string.verify_code_send_success));
            }

            @Override
            protected void onError(ErrorCode errorCode) {
                super.onError(errorCode);
                if (VerifyCodeModel.this.callback != null) {
                    VerifyCodeModel.this.callback.onError(errorCode);
                }
            }
        };

        sendVerifyCodeTask.execute(new RequestParams(params));
    }
}
