package com.solnorix.host.client.http.wlqq;

import com.solnorix.host.client.http.wlqq.WlqqTaskResult.Status;
import com.solnorix.host.client.model.ParseResult;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocking form of WlqqTask: the request goes through the host's synchronous operation and the
 * listener is called on the calling thread before execute returns.
 */
public abstract class SyncWlqqTask<T> extends WlqqTask<T> {

    private static final long WAIT_SECONDS = 60;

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
        super(host, hostType, serviceApiUrl, paramString, encrypt, securedAction, newEncrypt,
                dispatchApi, noSessionApi, useProxy, listener, type);
        this.mHost = host;
        this.mHostType = hostType;
        this.mServiceApiUrl = serviceApiUrl;
        this.mIsEncrypt = encrypt;
        this.mIsSecuredAction = securedAction;
        this.mIsNewEncrypt = newEncrypt;
        this.mDispatchApi = dispatchApi;
        this.mIsNoSessionApi = noSessionApi;
        this.mIsProxyEnabled = useProxy;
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

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] response = new String[1];
        long taskId = SyncWlqqTaskRequester.request(mHost, mHostType, mServiceApiUrl, params,
                mIsEncrypt, mIsSecuredAction, mIsNewEncrypt, mDispatchApi, mIsNoSessionApi,
                mIsProxyEnabled, isSilent(), isHttpCodeSilent(), isErrorCodeSilent(), null,
                new SyncWlqqTaskRequester.Callback() {
                    @Override
                    public void onData(String respJson) {
                        response[0] = respJson;
                        latch.countDown();
                    }
                });

        ParseTask parser = new ParseTask();
        ParseResult<T> result;
        if (taskId < 0) {
            result = failure(Status.UNKNOWN_ERROR);
        } else {
            try {
                result = latch.await(WAIT_SECONDS, TimeUnit.SECONDS)
                        ? parser.doInBackground(response[0]) : failure(Status.TIMEOUT_ERROR);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                result = failure(Status.UNKNOWN_ERROR);
            }
        }
        parser.onPostExecute(result);
    }

    private ParseResult<T> failure(Status status) {
        ParseResult<T> result = new ParseResult<>();
        result.mResult = 2;
        result.mStatus = status;
        return result;
    }
}
