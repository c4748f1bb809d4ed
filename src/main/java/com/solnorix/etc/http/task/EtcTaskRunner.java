/*
 * Runs one HTTP request through the host's WlqqTask or SyncWlqqTask, with subclasses supplying the
 * path, host, result type and flags by overriding hooks. executeAsync adds a trackId and shows a
 * progress dialog, then hands asyncListener to WlqqTask. That listener's callbacks dismiss the
 * dialog and route success, failure or error into the onSuccess2, onFailure2 and onError2 chains.
 * executeSync uses syncListener instead, which only stores a TaskResult in the result field for
 * the caller to read. The dialog, result and trackId fields are overwritten by each call, so
 * concurrent calls on one instance share them.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.utils.DebugLog;
import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.host.client.http.wlqq.SyncWlqqTask;
import com.solnorix.host.client.http.wlqq.WlqqTask;
import com.solnorix.host.client.http.wlqq.WlqqTaskListener;
import com.solnorix.host.client.http.wlqq.WlqqTaskResult;
import com.solnorix.host.client.umeng.UmengOnlineConfigManager;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.bean.AdminUserProfile;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.utils.LogUtils;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class EtcTaskRunner<T> {
    /**
     * Created on first need by showProgress and reused after that; it stays null when there is no
     * activity or the activity is finishing.
     */
    private Dialog progressDialog = null;
    private WlqqTask<T> task;
    protected Activity activity;
    /**
     * Written only by syncListener and read by executeSync() and getResult(); it is never reset
     * between calls.
     */
    private TaskResult<T> result;
    /**
     * Set by setParams and used only by the no-argument executeSync.
     */
    private RequestParams params;
    /**
     * Empty until a request runs while an admin profile exists. After that it is added to the
     * request map and can be appended to error toasts.
     */
    private String trackId = "";

    EtcTaskRunner(Activity activity) {
        this.activity = activity;
    }

    public String getBaseUrl() {
        return HostManager.getHost(getServer());
    }

    protected HostManager.HostType getServer() {
        // Defaults to getHostType, so a subclass may override either method; isNewServer compares
        // the result with HostManager.HostType.hostType.
        return getHostType();
    }

    protected HostManager.HostType getHostType() {
        return HostManager.HostType.hostType;
    }

    public Type getResultType() {
        // The default result type is Void, so a subclass with another T must override this to
        // match.
        return Void.class;
    }

    /**
     * 请求失败或出错结束时回调该方法
     */
    protected void onFinished() {}

    /**
     * 请求成功时的操作
     */
    protected void onSuccess2(T result) {
        // The listeners call onSuccess2, onFailure2 and onError2; by default each forwards to
        // onSucceed or onError, so a subclass can hook either layer.
        onSucceed(result);
    }

    protected void onSucceed(T result) {}

    /**
     * 请求失败时的操作
     */
    protected void onFailure2(TaskResult.Status status) {
        onError(status);
    }

    protected void onError(TaskResult.Status status) {
        // Both onError overloads call onFinished by default, so an override that skips super also
        // skips onFinished.
        onFinished();
    }

    /**
     * 出现错误时的操作
     */
    protected void onError2(ErrorCode errorCode) {
        onError(errorCode);
    }

    protected void onError(ErrorCode errorCode) {
        onFinished();
    }

    protected void onNoNetwork() {}

    /**
     * 进度框提示信息
     *
     * @return 进度框提示信息
     */
    protected String getWaitingMessage() {
        String msg;
        try {
            msg = LogUtils.getContext().getString(R.string.msg_wait_tips);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback text used when the context or resource lookup throws.
            msg = "\u8bf7\u7a0d\u7b49...";
        }
        return msg;
    }

    /**
     * 进度框提示信息
     *
     * @return 进度框提示信息
     */
    protected String getLoadingMessage() {
        String msg;
        try {
            msg = LogUtils.getContext().getString(R.string.msg_loading);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback text used when the context or resource lookup throws; this is the text the
            // progress dialog shows.
            msg = "\u8bf7\u6c42\u4e2d,\u8bf7\u7a0d\u7b49...";
        }
        return msg;
    }

    /**
     * 创建等待对话框
     */
    protected Dialog createProgressDialog(final Activity ctx) {
        Dialog progressDialog = null;
        if (ctx != null && !ctx.isFinishing()) {
            // Only reached for a live activity; otherwise null is returned and callers must check.
            // Builds a transparent dialog from the custom layout, filled with getLoadingMessage
            // text.
            final Dialog processDialogFinal = progressDialog = new Dialog(ctx, R.style.progress_dialog);
            View view = LayoutInflater.from(ctx).inflate(R.layout.custom_progress_dialog, null);
            TextView textView = (TextView) view.findViewById(R.id.message);
            textView.setText(getLoadingMessage());
            progressDialog.setContentView(view);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back-button cancel follows isCancelable, which is true by default. No cancel
            // listener is set here, so cancelling only hides the dialog and the request keeps
            // running.
            progressDialog.setCancelable(isCancelable());
            progressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
            try {
                // show() is posted with runOnUiThread so the window is shown on the activity's UI
                // thread.
                ctx.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        processDialogFinal.show();
                    }
                });

            } catch (Exception e) {
                DebugLog.logMessage(e.toString());
            }
        }
        return progressDialog;
    }

    protected boolean isCancelable() {
        return true;
    }

    /**
     * 显示等待界面
     */
    protected void showProgress() {
        // Does nothing when progress is off or there is no activity; the dialog is built once and
        // then reused across calls.
        if (shouldShowProgress() && activity != null) {
            if (progressDialog == null) {
                progressDialog = createProgressDialog(activity);
            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                try {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressDialog.show();

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void dismissProgress() {
        // Called directly from the listener callbacks; any exception from dismiss is printed and
        // swallowed.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 获取请求URL接口路径
    protected String getPath() {
        return getApiPath();
    }

    public String getApiPath() {
        return "";
    }

    // 加载过程中是否需要进度条显示
    protected boolean shouldShowProgress() {
        return true;
    }

    public boolean isSecure() {
        return isSecuredAction();
    }

    public boolean isSecuredAction() {
        return false;
    }

    public boolean isSigned() {
        return true;
    }

    public boolean shouldShowError(String errorCode) {
        return true;
    }

    public String getDispatchPath() {
        // Passed to both host task types with every request; a subclass can override it to use
        // another dispatch endpoint.
        return "/v2.0/mobile/dispatch.do";
    }

    public boolean shouldRetry(String errorCode) {
        // Retry follows isNoSessionApi, which is false by default. Both execute paths pass
        // getPath() as the argument here and to shouldShowError.
        return isNoSessionApi();
    }

    public boolean isNoSessionApi() {
        return false;
    }

    public boolean isNewServer() {
        // False with the defaults; true whenever a subclass's getServer returns anything other
        // than HostManager.HostType.hostType.
        return getServer() != HostManager.HostType.hostType;
    }

    private void dispatchError(ErrorCode errorCode) {
        onError2(errorCode);
    }

    private void dispatchFailure(TaskResult.Status status) {
        onFailure2(status);
    }

    WlqqTaskListener<T> asyncListener = new WlqqTaskListener<T>() {
        @Override
        public void onSuccess(T result) {
            dismissProgress();
            onSuccess2(result);
        }

        @Override
        public void onFailure(WlqqTaskResult.Status
                status, String message) {
            dismissProgress();
            // Maps the library status to TaskResult.Status by ordinal, so both enums must keep
            // their constants in the same order.
            TaskResult.Status s = TaskResult.Status.get(status.ordinal());
            dispatchFailure(s);
        }

        @Override
        public void onError(String code, final String message) {
            dismissProgress();

            // Session-type errors return early, with no onError2, no onFinished and no toast, so
            // callers waiting on onFinished hear nothing.
            if (isSessionExpired(code)) {
                return;
            }
            dispatchError(ErrorCode.fromCode(code, message));
            // Silent tasks still get onError2; only the toast depends on isNotifyUser, which is
            // !isSilent.
            if (isNotifyUser()) {
                EtcUtils.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorMessage(message);
                    }
                });
            }
        }
    };

    private boolean isSessionExpired(String errorCode) {
        // A null or empty code never counts as a session error; otherwise it must equal one of
        // five ErrorCode constants.
        return !TextUtils.isEmpty(errorCode) && (
            TextUtils.equals(errorCode, ErrorCode.SESSION_EXPIRED.getCode()) ||
                TextUtils.equals(errorCode, ErrorCode.NOT_AUTHENTICATED.getCode()) ||
                TextUtils.equals(errorCode, ErrorCode.AP_PERMISSION_SESSION_EXPIRED.getCode()) ||
                TextUtils.equals(errorCode, ErrorCode.INVALIDATE_SESSION.getCode()) ||
                TextUtils.equals(errorCode, ErrorCode.SERVER_TOKEN_DECRYPT_FAILURE.getCode())

        );
    }

    protected boolean isNotifyUser() {
        return !isSilent();
    }

    protected boolean isSilent() {
        return false;
    }

    /**
     * 当有系统错误时提示用户
     */
    private void showErrorMessage(String errorMessage) {
        try {
            // When the remote flag etc_isShowTrackId is "true" (default "false"), the trackId is
            // appended on a new line. ToastManager is used with an activity, otherwise a short
            // Toast on the plugin context. A null message throws inside the try and is only
            // printed.
            if (UmengOnlineConfigManager.getParamValue("etc_isShowTrackId", "false").equals("true")) {
                if (activity != null) {
                    ToastManager.getInstance().show(errorMessage.concat("\ntrackId：").concat(trackId));
                } else {
                    Toast.makeText(LogUtils.getContext(), errorMessage.concat("\ntrackId：").concat
                        (trackId), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (activity != null) {
                    ToastManager.getInstance().show(errorMessage);
                } else {
                    Toast.makeText(LogUtils.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void executeAsync(RequestParams params) {
        // The trackId is written into the caller's own map, so that map must be mutable and keeps
        // the key afterwards.
        Map<String, Object> p = params.getParams();
        AdminUserProfile adminUserProfile = HostServiceClient.getInstance().getUserProfile();
        if (adminUserProfile != null) {
            Date date = new Date();
            DateFormat formatter = DateFormats.compactMillisFormatHolder.get();
            // trackId is the formatted current time, an underscore and the admin id, so user id 42
            // gives "<time>_42".
            trackId = formatter.format(date).concat("_").concat(String.valueOf(adminUserProfile.id));
            p.put("trackId", trackId);
        }
        // The path value is passed where shouldShowError and shouldRetry take an error code.
        task = new WlqqTask<T>(getBaseUrl(), getServer().key, getPath(), p, isSigned(), isSecure(),
            shouldShowError(getPath()), getDispatchPath(), shouldRetry(getPath()), isNewServer(), asyncListener,
            getResultType()) {
            @Override
            public String getPluginApplicationId() {
                // Plugin identity constants reported to the host task; the sync task below uses
                // the same values but does not override isUseCompatibleMode.
                return "com.solnorix.phantom.plugin.etcmanager";
            }

            @Override
            public String getPluginVersionName() {
                return "1.0.0";
            }

            @Override
            public int getPluginVersionCode() {
                return 10000;
            }

            @Override
            public boolean isUseCompatibleMode() {
                return true;
            }
        };

        // For silent tasks the host task is told to suppress its own error-code and HTTP-code
        // handling too.
        if (!isNotifyUser()) {
            task.setErrorCodeSilent(true);
            task.setHttpCodeSilent(true);
            task.setSilent(true);
        }

        // The dialog is shown before execute so it is up while the request runs; if progress is
        // off, dismissProgress later finds no dialog and does nothing.
        showProgress();
        task.execute();
    }

    public void execute(RequestParams params) {
        // Alias for the asynchronous path.
        executeAsync(params);
    }

    public void setParams(Map<String, Object> p) {
        params = new RequestParams(p);
    }

    public TaskResult<T> executeSync() {
        // Needs setParams first: with params still null, params.getParams() throws. The returned
        // result is not cleared beforehand, so it holds the previous outcome until syncListener
        // overwrites it.
        executeSync(params);
        return result;
    }

    public void executeSync(HashMap<String, Object> p) {
        executeSync(new RequestParams(p));
    }

    public void executeSync(RequestParams params) {
        // Same trackId setup as executeAsync, but no progress dialog, no silent flags on the task,
        // and the outcome goes to result through syncListener.
        Map<String, Object> p = params.getParams();
        AdminUserProfile adminUserProfile = HostServiceClient.getInstance().getUserProfile();
        if (adminUserProfile != null) {
            Date date = new Date();
            DateFormat formatter = DateFormats.compactMillisFormatHolder.get();
            trackId = formatter.format(date).concat("_").concat(String.valueOf(adminUserProfile.id));
            p.put("trackId", trackId);
        }
        new SyncWlqqTask<T>(getBaseUrl(),
            getServer().key, getPath(), p, isSigned(), isSecure(), shouldShowError
            (getPath()), getDispatchPath(), shouldRetry(getPath()), isNewServer(), syncListener, getResultType()) {
            @Override
            public String getPluginApplicationId() {
                return "com.solnorix.phantom.plugin.etcmanager";
            }

            @Override
            public String getPluginVersionName() {
                return "1.0.0";
            }

            @Override
            public int getPluginVersionCode() {
                return 10000;
            }
        }.execute();
    }

    WlqqTaskListener<T> syncListener = new WlqqTaskListener<T>() {

        @Override
        public void onSuccess(T result) {
            // Success stores Status.OK with the parsed value; this path runs no onSuccess2 hooks
            // and does no dialog work.
            EtcTaskRunner.this.result = new TaskResult<T>(TaskResult
                .Status.OK, result);
        }

        @Override
        public void onFailure(WlqqTaskResult.Status
                                  status, String message) {
            TaskResult.Status s = TaskResult.Status.get(status.ordinal());
            EtcTaskRunner.this.result = new TaskResult<T>(s);
        }

        @Override
        public void onError(String errorCode, final String message) {
            // Unlike asyncListener, session-type codes are not filtered here: they become ERROR
            // results with the message and are toasted when isNotifyUser is true.
            ErrorCode code = ErrorCode.fromCode(errorCode, message);
            EtcTaskRunner.this.result = new TaskResult<T>(TaskResult
                .Status.ERROR, code);
            EtcTaskRunner.this.result.setMessage(message);

            if (isNotifyUser()) {
                EtcUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage(message);
                    }
                });
            }
        }
    };

    public TaskResult<T> getResult() {
        return result;
    }
}
