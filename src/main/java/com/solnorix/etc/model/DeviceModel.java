/*
 * Asks the server to lock a terminal by posting its deviceNo to /mobile/lock-device. The two
 * lockDevice overloads send the same request and differ only in how they react. The first opens
 * LockDevicesActivity with an isLocked flag and finishes the calling activity. The second reports
 * to a ResultCallback instead, passing null to it in both of its outcomes.
 */
package com.solnorix.etc.model;

import android.app.Activity;
import android.content.Intent;

import com.solnorix.etc.activity.common.LockDevicesActivity;
import com.solnorix.etc.http.task.BaseTask;
import com.solnorix.etc.constanct.ErrorCode;
import com.solnorix.etc.http.task.RequestParams;

import java.util.HashMap;
import java.util.Map;

public final class DeviceModel {

    /**
     * onSuccess2 starts LockDevicesActivity with isLocked true, and onFinished starts it with
     * isLocked false. Each of them also finishes activity.
     */
    public static void lockDevice(final Activity activity, String tNo) {

        // tNo is put as given; a null number is still sent under deviceNo.
        Map<String, Object> params = new HashMap<>();
        params.put("deviceNo", tNo);

        new BaseTask<Void>(activity) {
            @Override
            public String getPath() {
                return "/mobile/lock-device";
            }

            @Override
            public boolean isSecure() {
                return true;
            }

            @Override
            protected void onSuccess2(Void result) {
                super.onSuccess2(result);
                Intent lockDevicePopupActivity = new Intent(activity, LockDevicesActivity.class);
                lockDevicePopupActivity.putExtra("isLocked", true);
                activity.startActivity(lockDevicePopupActivity);
                activity.finish();
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                Intent finishLockDeviceActivity = new Intent(activity, LockDevicesActivity.class);
                finishLockDeviceActivity.putExtra("isLocked", false);
                activity.startActivity(finishLockDeviceActivity);
                activity.finish();
            }

            @Override
            protected boolean shouldShowProgress() {
                // Only delegates to BaseTask and changes nothing.
                return super.shouldShowProgress();
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                // Adds nothing beyond the base error handling, so no screen is opened from this
                // hook.
                super.onError2(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }

    /**
     * This overload changes no screens; it reports through the callback instead.
     */
    public static void lockDevice(final Activity activity, String tNo, final ResultCallback callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("deviceNo", tNo);

        new BaseTask<Void>(activity) {
            @Override
            public String getPath() {
                return "/mobile/lock-device";
            }

            @Override
            public boolean isSecure() {
                return true;
            }

            @Override
            protected void onSuccess2(Void result) {
                super.onSuccess2(result);
                // The callback receives null, since this request produces no result object.
                callback.onSuccess(null);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // onFinished reports through callback.onError with a null ErrorCode, so the
                // callback must accept a null argument.
                callback.onError(null);
            }

            @Override
            protected boolean shouldShowProgress() {
                // Delegates to BaseTask without changing the progress behaviour.
                return super.shouldShowProgress();
            }

            @Override
            protected void onError2(ErrorCode errorCode) {
                // Only the base handling runs here; the callback learns of the end only through
                // onFinished.
                super.onError2(errorCode);
            }
        }.executeAsync(new RequestParams(params));
    }
}
