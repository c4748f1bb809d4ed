/*
 * Gives a plugin access to host-side plugin management. The two version lookups query the
 * "PluginSdkService" proxy from CommunicationServiceManager, installAsync asks the host's
 * "PluginManagerService" to install a package, and getIntent builds an Intent aimed at the host's
 * proxy Activity. installAsync reports in two stages: its boolean return only says whether the
 * host accepted the request, and the install outcome arrives later through InstallCallback. The
 * lookups surface failures as exceptions, whereas installAsync turns them into a false return or
 * an onFailure call.
 */
package com.solnorix.host.client.plugin;

import android.content.ComponentName;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solnorix.host.HostService;
import com.solnorix.host.client.http.wlqq.WlqqTaskResult;
import com.solnorix.host.client.model.RespModel;
import com.solnorix.host.client.utils.HostServiceClientUtil;
import com.solnorix.host.client.utils.JsonUtil;
import com.solnorix.phantom.communication.CommunicationServiceManager;
import com.solnorix.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {
    private static final String TAG = "PluginManager";

    private PluginManager() {
    }

    @Nullable
    public static String getInstalledPluginVersionName(@NonNull String packageName) throws Exception {
        // The service is looked up on every call, and a missing service throws instead of
        // returning null, so a null result comes from the service itself.
        PluginSdkServiceProxy pluginSdkService = (PluginSdkServiceProxy) CommunicationServiceManager.getService(
                "PluginSdkService",
                PluginSdkServiceProxy.class);
        if (pluginSdkService == null) {
            throw new Exception("service is null");
        }
        return pluginSdkService.getInstalledPluginVersionName(packageName);
    }

    /**
     * Same lookup and null check as the version-name query; the int comes straight from the
     * service.
     */
    public static int getInstalledPluginVersionCode(@NonNull String packageName) throws Exception {
        PluginSdkServiceProxy pluginSdkService = (PluginSdkServiceProxy) CommunicationServiceManager.getService(
                "PluginSdkService",
                PluginSdkServiceProxy.class);
        if (pluginSdkService == null) {
            throw new Exception("service is null");
        }
        return pluginSdkService.getInstalledPluginVersionCode(packageName);
    }

    public static boolean installAsync(@NonNull final String packageName,
                                       @Nullable final InstallCallback callback) {
        try {
            Object result = HostServiceClientUtil.callHostService("PluginManagerService",
                    0,
                    packageName,
                    new HostService.Callback() {
                        @Override
                        public void onData(String response) {
                            // With no callback the response is ignored, but the install request is
                            // still sent.
                            if (callback != null) {
                                @SuppressWarnings({"rawtypes", "unchecked"})
                                RespModel<Object> respModel = JsonUtil.fromJson(response, RespModel.class);
                                if (respModel == null) {
                                    callback.onFailure(packageName, 2,
                                            WlqqTaskResult.Status.JSON_ERROR.name());
                                } else {
                                    // Status 0 means success, and status 2 means a plugin install
                                    // error (errorType 1) whose text comes from the "errorMsg"
                                    // field of the JSON in msg. Any other status, an unparsable
                                    // response or a non-JSON msg is reported as a host error
                                    // (errorType 2) with a Status name as the detail.
                                    switch (respModel.status) {
                                        case 0:
                                            callback.onSuccess();
                                            break;
                                        case 2:
                                            JSONObject infoJson;
                                            try {
                                                infoJson = new JSONObject(respModel.msg);
                                                callback.onFailure(packageName, 1,
                                                        infoJson.optString("errorMsg"));
                                            } catch (JSONException e) {
                                                callback.onFailure(packageName, 2,
                                                        WlqqTaskResult.Status.JSON_ERROR.name());
                                            }
                                            break;
                                        default:
                                            callback.onFailure(packageName, 2,
                                                    WlqqTaskResult.Status.UNKNOWN_ERROR.name());
                                            break;
                                    }
                                }
                            }
                        }
                    });
            // Returns true only when the synchronous reply parses and carries the OK status; an
            // exception from the call is logged and gives false.
            RespModel<Object> respModel = JsonUtil.fromJson((String) result, RespModel.class);
            return !(respModel == null || respModel.status != HostService.Response.OK.status);
        } catch (Exception e) {
            LogUtils.logError(TAG, "error call PluginManagerService OP_INSTALL_ASYNC", e);
            return false;
        }
    }
    
    /**
     * Receives the final outcome of installAsync; the pkgName passed to onFailure is the
     * packageName given to installAsync.
     */
    public interface InstallCallback {
        /**
         * 安装失败。
         *
         * @param errorType 1 表示插件安装错误，2 表示宿主内部错误。
         */
        void onFailure(String pkgName, int errorType, String errorDetailInfo);

        /**
         * 安装成功。
         */
        void onSuccess();
    }
    
    /**
     * 返回指向宿主代理Activity的Intent，指定的组件放在 origin_intent 中。
     */
    @Deprecated
    public static final Intent getIntent(String proxyPkg, String proxyCls) {
        // The host's proxy Activity is addressed by class name within the host package, and the
        // requested component is nested in the "origin_intent" extra rather than set as this
        // Intent's component.
        Intent i = new Intent()
                .setComponent(new ComponentName(CommunicationServiceManager.getHostPackage(),
                        "com.solnorix.phantom.library.proxy.ActivityHostProxy"));
        i.putExtra("origin_intent", new Intent().setComponent(new ComponentName(proxyPkg, proxyCls)));
        return i;
    }
}
