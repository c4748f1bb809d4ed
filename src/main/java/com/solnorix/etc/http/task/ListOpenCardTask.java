/*
 * Declares a secure request for /mobile/list-by-operator/ that returns a list of
 * CheckOpenCardInfo, with progress shown. The host is whatever BaseTask picks by default.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;

import java.lang.reflect.Type;
import java.util.List;

public class ListOpenCardTask extends BaseTask<List<CheckOpenCardInfo>> {

    public ListOpenCardTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        // The path ends in a slash, and the slash is sent as part of it.
        return "/mobile/list-by-operator/";
    }

    @Override
    public Type getResultType() {
        return new TypeToken<List<CheckOpenCardInfo>>() {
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
