package com.solnorix.host.client.http.wlqq;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A WlqqTask whose execute() blocks: the request goes to the host with operation 2
 * (SyncWlqqTaskRequester) and the reply is parsed and handed to the listener on the calling
 * thread before execute() returns.
 */
public abstract class SyncWlqqTask<T> extends WlqqTask<T> {

    private final String mHost;
    private final String mHostType;
    private final String mServiceApiUrl;
    private final boolean mIsEncrypt;
    private final boolean mIsSecuredAction;
    private final boolean mIsNewEncrypt;
    private final String mDispatchApi;
    private final boolean mIsNoSessionApi;
    private final boolean mIsProxyEnabled;

    public SyncWlqqTask(String host,
                        String hostType,
                        String serviceApiUrl,
                        Map<String, Object> paramString,
                        boolean encrypt,
                        boolean securedAction,
                        boolean newEncrypt,
                        String dispatchApi,
                        boolean noSessionApi,
                        boolean useProxy,
                        WlqqTaskListener<T> listener,
                        Type type) {
        super(host, hostType, serviceApiUrl, paramString, encrypt, securedAction, newEncrypt, dispatchApi,
                noSessionApi, useProxy, listener, type);
        mHost = host;
        mHostType = hostType;
        mServiceApiUrl = serviceApiUrl;
        mIsEncrypt = encrypt;
        mIsSecuredAction = securedAction;
        mIsNewEncrypt = newEncrypt;
        mDispatchApi = dispatchApi;
        mIsNoSessionApi = noSessionApi;
        mIsProxyEnabled = useProxy;
    }

    @Override
    public void execute() {
        Map<String, Object> params = new HashMap<>();
        if (getTaskParams() != null) {
            params.putAll(getTaskParams());
        }
        params.put("_ppn_", getPluginApplicationId());
        params.put("_pvn_", getPluginVersionName());
        params.put("_pvc_", getPluginVersionCode());
        long taskId = SyncWlqqTaskRequester.request(mHost, mHostType, mServiceApiUrl, params,
                mIsEncrypt, mIsSecuredAction, mIsNewEncrypt, mDispatchApi, mIsNoSessionApi, mIsProxyEnabled,
                isSilent(), isHttpCodeSilent(), isErrorCodeSilent(), null,
                new SyncWlqqTaskRequester.Callback() {
                    @Override
                    public void onData(String respJson) {
                        dispatch(respJson);
                    }
                });
        if (taskId < 0) {
            // A refused request is reported like a reply of unknown status.
            dispatch("{\"status\":-1}");
        }
    }

    private void dispatch(String respJson) {
        ParseTask parseTask = new ParseTask();
        parseTask.onPostExecute(parseTask.doInBackground(respJson));
    }
}
