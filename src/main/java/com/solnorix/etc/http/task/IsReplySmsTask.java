/*
 * Declares a secure request to /mobile/is-reply-sms whose reply is read as a Boolean, with a
 * progress indicator requested. Everything else comes from BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class IsReplySmsTask extends BaseTask<Boolean> {
    public IsReplySmsTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/is-reply-sms";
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

    @Override
    public boolean isSecure() {
        return true;
    }
}
