/*
 * Describes the request that voids material at a fixed path ending in a slash, with a Void result,
 * progress shown and the secure flag set. Host, signing, error display and retry are left to
 * BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 作废材料
 */
public class CancelMaterialTask extends BaseTask<Void> {

    public CancelMaterialTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/cancel-material/";
    }

    @Override
    public Type getResultType() {
        return new TypeToken<Void>() {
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
