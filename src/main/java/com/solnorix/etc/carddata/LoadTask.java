package com.solnorix.etc.carddata;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

/**
 * Shanxi card-file write request: random and file data in, the write APDU out. The first commit names no path for it.
 */
public class LoadTask extends BaseTask<String> {

    public LoadTask(Activity activity) {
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
