package com.solnorix.etc.carddata;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

/**
 * Shanxi load request: card data and order in, the credit-for-load APDU out. It sets no request path
 * (getPath() is empty).
 */
public class ApplyTask extends BaseTask<String> {

    public ApplyTask(Activity activity) {
        super(activity);
    }

    @Override
    public Type getResultType() {
        return new TypeToken<String>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }
}
