/*
 * Declares a secure request to /mobile/compare-open-card-info/ whose reply is deserialized into a
 * CompareOpenCardInfoResVo, with progress shown. The host and the request lifecycle come from
 * BaseTask.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.model.entities.CompareOpenCardInfoResVo;

import java.lang.reflect.Type;

public class CompareOpenCardInfoTask extends BaseTask<CompareOpenCardInfoResVo> {

    public CompareOpenCardInfoTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        // The trailing slash is part of the path string, so it is sent exactly as written.
        return "/mobile/compare-open-card-info/";
    }

    @Override
    public Type getResultType() {
        return new TypeToken<CompareOpenCardInfoResVo>() {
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
