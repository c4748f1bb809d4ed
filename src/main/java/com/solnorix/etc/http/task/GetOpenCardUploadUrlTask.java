/*
 * Declares a secure, signed request for /mobile/open-card-upload-url that returns a String. Errors
 * are always shown and never retried. Only getServer is overridden, so the base URL comes from
 * whatever BaseTask derives from it.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;

import java.lang.reflect.Type;

public class GetOpenCardUploadUrlTask extends BaseTask<String> {

    public GetOpenCardUploadUrlTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/open-card-upload-url";
    }

    @Override
    protected HostManager.HostType getServer() {
        return HostManager.HostType.hostType;
    }

    @Override
    public boolean isSigned() {
        // Returns true so BaseTask treats this request as one that needs signing.
        return true;
    }

    @Override
    public boolean shouldShowError(String message) {
        // Returns true whatever the message is, including null.
        return true;
    }

    @Override
    public boolean shouldRetry(String message) {
        // Returns false for every message, so no retry is requested on any error.
        return false;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<String>() {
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
