/*
 * Base application for plugins. On creation it sets up logging and registers a tracker whose
 * callbacks do nothing, so tracked events are dropped. It then initializes the environment flags
 * and copies the subclass's id, name and version code into PluginInfo.
 */
package com.solnorix.plugin.admin.commons.app;

import com.solnorix.phantom.library.proxy.PluginInterceptApplication;
import com.solnorix.plugin.admin.commons.env.PluginEnvironment;
import com.solnorix.track.BusinessTracker;
import com.solnorix.utils.LogUtils;

import java.util.HashMap;

/**
 * 插件BaseApplication
 */
public abstract class BaseAdminPluginApplication extends PluginInterceptApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.init(this);
        BusinessTracker.register(new BusinessTracker() {
            @Override
            public void onTrackEvent(String eventId, String eventLabel,
                                     HashMap<String, Object> attributes) {
            }

            @Override
            public void onTrackPage(String pageId, String pageTitle,
                                    HashMap<String, Object> attributes) {
            }
        });
        PluginEnvironment.initialize();
        // BaseAdminPluginActivity's minimum-version check compares against these PluginInfo
        // values, so the three getters must return this plugin's own identity.
        applyPluginInfo();
    }

    /**
     * 刷新插件信息
     */
    private void applyPluginInfo() {
        PluginInfo.applicationId = getApplicationId();
        PluginInfo.pluginName = getPluginName();
        PluginInfo.versionCode = getVersionCode();
    }

    public abstract String getApplicationId();

    public abstract String getPluginName();

    public abstract int getVersionCode();
}
