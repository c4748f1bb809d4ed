/*
 * Declares a secure request to /mobile/check-id-card whose reply Gson reads as a Boolean, with a
 * progress indicator requested. Host choice and sending are left to BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CheckIdCardTask extends BaseTask<Boolean> {

    public CheckIdCardTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/check-id-card";
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<Boolean>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }
}
