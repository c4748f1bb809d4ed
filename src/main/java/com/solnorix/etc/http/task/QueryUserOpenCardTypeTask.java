/*
 * Declares a secure request for /mobile/query-user-open-card-type on ServiceTypes.etcService that
 * returns a list of strings. It is the only task in this package that turns the progress indicator
 * off.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;

import java.lang.reflect.Type;
import java.util.List;

public class QueryUserOpenCardTypeTask extends BaseTask<List<String>> {

    public QueryUserOpenCardTypeTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/query-user-open-card-type";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    @Override
    public Type getResultType() {
        return new TypeToken<List<String>>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        // Returns false, where every other task in this package returns true, so this query
        // requests no progress display.
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
