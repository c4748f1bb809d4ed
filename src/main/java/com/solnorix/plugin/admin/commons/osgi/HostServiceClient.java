/*
 * Wraps calls from this plugin into host-side services. Most requests go through callHostService,
 * which looks up "hostService" and invokes "hostServiceMethod" with a target service name, an
 * integer mode and a string of parameters. The reply is a JSON envelope with status, msg and data
 * fields. Typed getters parse that envelope into ResultMockModel and then parse its data string
 * into a model, so each of them makes two JsonUtils passes. Configuration and router calls go to
 * separate services, and the single shared instance holds only a log tag.
 */
package com.solnorix.plugin.admin.commons.osgi;

import android.text.TextUtils;

import com.solnorix.json.JsonUtils;
import com.solnorix.host.ConfigurationService;
import com.solnorix.host.HostService;
import com.solnorix.host.router.RouterService;
import com.solnorix.phantom.communication.CommunicationServiceManager;
import com.solnorix.phantom.communication.IService;
import com.solnorix.plugin.admin.commons.bean.AdminUserProfile;
import com.solnorix.plugincommons.auth.ResultMockModel;
import com.solnorix.plugincommons.auth.ResultSessionModel;
import com.solnorix.plugincommons.location.ResultLatLonModel;
import com.solnorix.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HostServiceClient {
    private static HostServiceClient instance;

    /**
     * Being synchronized on the class means concurrent first callers all receive one lazily
     * created instance.
     */
    public synchronized static HostServiceClient getInstance() {
        if (instance == null) {
            instance = new HostServiceClient();
        }
        return instance;
    }

    private String logTag = "admin_plugin_tag";

    /**
     * 获取管理员用户信息
     */
     public AdminUserProfile getUserProfile() {
        // Mode 2 on UserService with empty params returns an envelope whose data field is itself a
        // JSON string, so the profile is decoded from resultModel.getData() and not from the raw
        // reply.
        String sessionStr = this.callHostService("UserService", 2,
                "");
        ResultMockModel resultModel = JsonUtils.getInstance().fromJson(sessionStr,
                ResultMockModel.class);
        AdminUserProfile adminUserProfile = JsonUtils.getInstance().fromJson(resultModel.getData()
                , AdminUserProfile.class);
        return adminUserProfile;
    }

    /**
     * Calls "getPluginWalletEnv" on the configuration service, while getHostEnv calls
     * "getHostEnv". Both return null when the service is missing or the call fails.
     */
    @Deprecated
    public ConfigurationService.PluginWalletEnv getPluginWalletEnv() {
        ConfigurationService.PluginWalletEnv env = null;
        try {
            IService service = CommunicationServiceManager.getService("com.solnorix.host.ConfigurationService");
            if (service == null) {
                throw new Exception("service is null");
            }
            env = (ConfigurationService.PluginWalletEnv) service.call("getPluginWalletEnv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return env;
    }

    public ConfigurationService.PluginWalletEnv getHostEnv() {
        ConfigurationService.PluginWalletEnv env = null;
        try {
            IService service = CommunicationServiceManager.getService("com.solnorix.host.ConfigurationService");
            if (service == null) {
                throw new Exception("service is null");
            }
            // The cast sits inside the try, so a reply of an unexpected type is caught like a
            // missing service, and null is returned.
            env = (ConfigurationService.PluginWalletEnv) service.call("getHostEnv");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return env;
    }

    /**
     * Returns the envelope's data only when its status is 0. In every other case it returns null,
     * not defaultValue, because defaultValue is handed to the host to apply.
     */
    public String getOnlineConfig(String configKey, String defaultValue) {
        Logger.debug(logTag, "===============getOnlineConfig===============");
        JSONObject jsonObject = new JSONObject();
        String jsonString = null;
        try {
            // For key "k" and default "d", the parameters sent are {"key":"k","default":"d"}. If
            // the host is unreachable, the -1 fallback envelope fails the status check and null is
            // returned.
            jsonObject.put("key", configKey);
            jsonObject.put("default", defaultValue);
            String result = callHostService("UmengOnlineConfigService",
                    0, jsonObject.toString());
            ResultMockModel resultModel = JsonUtils.getInstance().fromJson(result,
                    ResultMockModel.class);
            if (resultModel != null && resultModel.getStatus() == 0) {
                jsonString = resultModel.getData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * 注册动态路由
     *
     * @param key   key
     * @param value value
     */
    public void registerRouter(String key, String value) {
        // Uses the typed RouterService interface rather than the string-based host channel used by
        // dispatchRouterEvent.
        RouterService routerService = (RouterService) CommunicationServiceManager.getService("RouterService",
                RouterService.class);
        JSONObject jsonObject = new JSONObject();
        try {
            // Registers a one-entry JSON object mapping key to value. If the put fails, the empty
            // object "{}" is still passed to register.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        routerService.register(jsonObject.toString(), null);
    }

    /**
     * 通过动态路由启动页面
     *
     * @param routerUrl 路由路径
     */
    public void dispatchRouterEvent(String routerUrl) {
        // A null or empty URL is skipped. Otherwise the URL itself is the params for mode 0, and
        // the host's reply is discarded.
        if (!TextUtils.isEmpty(routerUrl))
            callHostService("RouterService",
                    0,
                    routerUrl);
    }

    /**
     * 获取Session信息
     */
    public ResultSessionModel getSession() {
        Logger.debug(logTag, "===============getSession===============");
        // Mode 1 on UserService is the same session request that WalletServiceManager.startPayment
        // parses before a payment.
        String sessionStr = callHostService("UserService", 1,
                "");
        ResultMockModel resultModel = JsonUtils.getInstance().fromJson(sessionStr,
                ResultMockModel.class);
        Logger.debug(logTag, "===============getSession===============");
        ResultSessionModel sessionModel = JsonUtils.getInstance().fromJson(resultModel.getData(),
                ResultSessionModel.class);
        return sessionModel;
    }

    /**
     * 获取位置信息
     */
    public void requestLocation(HostService.Callback callBack) {
        Logger.debug(logTag, "===============requestLocationCallBack===============");
        // The string returned by the callback variant is discarded, so location results reach the
        // caller only through callBack.
        callHostServiceWithCallback("LocationService",
                1, callBack);
        Logger.debug(logTag, "===============requestLocationCallBack===============");
    }

    /**
     * 获取位置信息
     */
    public ResultLatLonModel getLatLon() {
        Logger.debug(logTag, "===============getLatLon===============");
        // Mode 0 on LocationService is the synchronous read. The raw reply is logged before it is
        // parsed.
        String locationStr = callHostService("LocationService", 0,
                "");
        Logger.debug(logTag, "===============getLatLon===============result:" +
                locationStr);
        ResultMockModel resultModel = JsonUtils.getInstance().fromJson(locationStr,
                ResultMockModel.class);
        ResultLatLonModel latLonModel = JsonUtils.getInstance().fromJson(resultModel.getData(),
                ResultLatLonModel.class);
        return latLonModel;
    }

    /**
     * Differs from callHostService only in sending empty params and passing the callback as the
     * fifth argument instead of null.
     */
    private String callHostServiceWithCallback(String serviceName, int mode,
                                               HostService.Callback callBack) {
        String responseString = "";
        try {
            IService service = CommunicationServiceManager.getService("hostService");
            if (service == null) {
                throw new Exception("service is null");
            }
            responseString = (String) service.call("hostServiceMethod", serviceName, mode, "",
                    callBack);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback envelope has the normal status/msg/data shape with status -1 and empty
            // data. Callers therefore parse it the same way as a real reply.
            responseString = "{\"status\":-1,\"msg\":\"RemoteException\",\"data\":\"\"}";
        }
        return responseString;
    }

    public String getHostPackage() {
        return CommunicationServiceManager.getHostPackage();
    }

    /**
     * Arguments are positional: serviceName, mode, params, then the callback slot, which is null
     * here for a synchronous call.
     */
    public String callHostService(String serviceName, int mode, String params) {
        String responseString = "";
        try {
            IService service = CommunicationServiceManager.getService("hostService");
            if (service == null) {
                // Throwing here routes a missing service into the same catch as a failed or
                // mistyped call, so both produce the -1 envelope.
                throw new Exception("service is null");
            }
            responseString = (String) service.call("hostServiceMethod", serviceName, mode,
                    params, null);
        } catch (Exception e) {
            e.printStackTrace();
            responseString = "{\"status\":-1,\"msg\":\"RemoteException\",\"data\":\"\"}";
        }
        return responseString;
    }
}
