/*
 * Declares the query-opened request as a BaseTask on the etcService host; its reply is read into
 * GdOpenInfo, which carries a single status.
 */
package com.solnorix.etc.guangdong;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class QueryOpenedTask extends BaseTask<GdOpenInfo> {
    public QueryOpenedTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/gdetc-query-opened";
    }

    @Override
    protected HostManager.HostType getServer() {
        return ServiceTypes.etcService;
    }

    /**
     * The TypeToken subclass preserves GdOpenInfo as the parse target.
     */
    @Override
    public Type getResultType() {
        return new TypeToken<GdOpenInfo>() {
        }.getType();
    }

    /**
     * No progress indicator is requested for this call, and isSecure below returns true.
     */
    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
