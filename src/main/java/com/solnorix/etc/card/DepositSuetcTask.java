/*
 * Declares a secure request to the etcService host at the deposit-cipher-suetc path that expects a
 * String result and shows no progress indicator; sending and parsing are left to BaseTask.
 */
package com.solnorix.etc.card;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.ServiceTypes;
import com.solnorix.etc.http.HostManager.HostType;
import com.solnorix.etc.http.task.BaseTask;

import java.lang.reflect.Type;

public class DepositSuetcTask extends BaseTask<String> {

    public DepositSuetcTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/deposit-cipher-suetc";
    }

    @Override
    protected HostType getServer() {
        return ServiceTypes.etcService;
    }

    @Override
    public Type getResultType() {
        // The anonymous TypeToken subclass keeps String as the runtime Type that Gson needs to
        // parse the result.
        return new TypeToken<String>() {
        }.getType();
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

}
