/*
 * Declares a secure request for /mobile/carplate-list-on-this-user that returns a list of
 * OpenCardCheckInfo. It routes to the HostManager.HostType.hostType server by overriding both
 * getServer and getBaseUrl.
 */
package com.solnorix.etc.http.task;

import android.app.Activity;

import com.google.gson.reflect.TypeToken;
import com.solnorix.etc.http.HostManager;
import com.solnorix.etc.model.entities.OpenCardCheckInfo;

import java.lang.reflect.Type;
import java.util.List;

public class GetCarplateListTask extends BaseTask<List<OpenCardCheckInfo>> {

    public GetCarplateListTask(Activity activity) {
        super(activity);
    }

    @Override
    public String getPath() {
        return "/mobile/carplate-list-on-this-user";
    }

    @Override
    protected HostManager.HostType getServer() {
        return HostManager.HostType.hostType;
    }

    @Override
    public String getBaseUrl() {
        // The base URL is resolved from getServer() through HostManager.getHost, so changing
        // getServer alone also changes this URL.
        return HostManager.getHost(getServer());
    }

    @Override
    public Type getResultType() {
        // The anonymous TypeToken subclass keeps the List<OpenCardCheckInfo> element type at
        // runtime so Gson can build typed elements.
        return new TypeToken<List<OpenCardCheckInfo>>() {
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
