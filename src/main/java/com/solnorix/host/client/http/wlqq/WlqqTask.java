/*
 * Base class for one asynchronous API call: a subclass supplies the plugin id and version, and the
 * caller supplies a listener and the result Type. execute adds the plugin values to the
 * parameters, passes everything to WlqqTaskRequester and keeps the returned id for cancel. A
 * negative id is reported as UNKNOWN_ERROR. Otherwise each response string is parsed off the main
 * thread by a ParseTask into success, error or failure, and the listener is called from
 * onPostExecute. The listener must be non-null before execute.
 */
package com.solnorix.host.client.http.wlqq;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.solnorix.host.client.R;
import com.solnorix.host.client.http.wlqq.WlqqTaskResult.Status;
import com.solnorix.host.client.model.ParseResult;
import com.solnorix.host.client.model.RespModel;
import com.solnorix.host.client.utils.JsonUtil;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.Logger;
import com.solnorix.utils.MainThread;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class WlqqTask<T> {

    public static final String API_URL_PLATFORM_DISPATCH = "/v2.0/mobile/dispatch.do";

    public static final String API_URL_PLATFORM_OLD_DISPATCH = "/v1.1/mobile/dispatch.do";

    /**
     * host
     */
    private final String mHost;
    private final String mHostType;
    private final String mServiceApiUrl;
    /**
     * request parameters
     */
    private Map<String, Object> mParams;
    /**
     * need encryption
     */
    private final boolean mIsEncrypt;
    /**
     * use new encryption
     */
    private final boolean mIsNewEncrypt;
    private final boolean mIsSecuredAction;
    /**
     * dispatch Api
     */
    private final String mDispatchApi;
    /**
     * doesn't need session api
     */
    private final boolean mIsNoSessionApi;
    /**
     * api used by proxy
     */
    private final boolean mIsProxyEnabled;
    /**
     * call back
     */
    private WlqqTaskMsgListener mMsgListener;
    /**
     * Called without a null check on the negative-id path and on every ParseTask outcome.
     */
    private WlqqTaskListener<T> mListener;
    /**
     * entity type
     */
    private final Type mType;
    /**
     * task id
     */
    private long mTaskId;

    private Map<String, String> mHeaders;
    private boolean mIsHttpCodeSilent;
    private boolean mIsErrorCodeSilent;

    /**
     * Stays -1 until a response message parses as JSON with a uuid key; written from the ParseTask
     * background thread.
     */
    private String mUUID = "-1";

    private boolean mIsSilent = false;
    /**
     * When true, a success whose data deserializes to null is still delivered as success with a
     * null object instead of a JSON_ERROR failure.
     */
    private boolean mUseCompatibleMode;

    public WlqqTask(String host,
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
        this.mHost = host;
        this.mHostType = hostType;
        this.mServiceApiUrl = serviceApiUrl;
        // Only the reference is stored; the contents are read when execute copies them, so changes
        // made before execute are sent.
        this.mParams = paramString;
        this.mIsEncrypt = encrypt;
        this.mIsNewEncrypt = newEncrypt;
        this.mIsSecuredAction = securedAction;
        this.mDispatchApi = dispatchApi;
        this.mIsNoSessionApi = noSessionApi;
        this.mIsProxyEnabled = useProxy;
        this.mListener = listener;
        this.mType = type;
    }

    /*
     * http请求加入自定义的Header
     */
    public void setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
    }

    public boolean isHttpCodeSilent() {
        return mIsHttpCodeSilent;
    }

    public void setHttpCodeSilent(boolean httpCodeSilent) {
        this.mIsHttpCodeSilent = httpCodeSilent;
    }

    public boolean isErrorCodeSilent() {
        return mIsErrorCodeSilent;
    }

    public void setErrorCodeSilent(boolean errorCodeSilent) {
        this.mIsErrorCodeSilent = errorCodeSilent;
    }

    @Deprecated
    public boolean isSilent() {
        return mIsSilent;
    }

    @Deprecated
    public void setSilent(boolean silent) {
        this.mIsSilent = silent;
    }

    public boolean isUseCompatibleMode() {
        return mUseCompatibleMode;
    }

    public void setUseCompatibleMode(boolean useCompatibleMode) {
        this.mUseCompatibleMode = useCompatibleMode;
    }

    /**
     * 开始请求
     */
    public void execute() {
        // Each response string starts its own ParseTask on the parallel AsyncTask executor, so
        // several responses can be parsed at once.
        mTaskId = WlqqTaskRequester.request(mHost,
                mHostType, mServiceApiUrl, appendCommonParams(mParams),
                mIsEncrypt, mIsSecuredAction, mIsNewEncrypt,
                mDispatchApi, mIsNoSessionApi, mIsProxyEnabled,
                mIsSilent, mIsHttpCodeSilent, mIsErrorCodeSilent,
                mHeaders,
                new WlqqTaskRequester.Callback() {
                    @Override
                    public void onData(String respJson) {
                        AsyncTaskCompat.executeParallel(new ParseTask(), respJson);
                    }
                });
        // The failure is delivered through a Runnable given to MainThread.post, and UNKNOWN_ERROR
        // resolves to the err_unknown_error text.
        if (mTaskId < 0) {
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    Status status = Status.UNKNOWN_ERROR;
                    mListener.onFailure(status, getFailureMessage(status));
                }
            });
        }
    }

    @NonNull
    private Map<String, Object> appendCommonParams(@Nullable Map<String, Object> params) {
        final Map<String, Object> allParams;
        if (params == null) {
            allParams = new ArrayMap<>(3);
        } else {
            allParams = new ArrayMap<>(params.size() + 3);
            allParams.putAll(params);
        }
        allParams.put("_ppn_", getPluginApplicationId());
        allParams.put("_pvn_", getPluginVersionName());
        allParams.put("_pvc_", getPluginVersionCode());
        return allParams;
    }

    public abstract String getPluginVersionName();

    public abstract int getPluginVersionCode();

    public abstract String getPluginApplicationId();

    public void cancel() {
        // Ids of 0 or below are not passed on, which covers both a task that never ran and a
        // request that failed to start.
        if (mTaskId > 0) {
            WlqqTaskRequester.cancel(mTaskId);
        }
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * UNKNOWN_ERROR and any status not listed fall to err_unknown_error; LogUtils.getContext()
     * must return a context, or the lookup throws.
     */
    private String getFailureMessage(Status status) {
        Context context = LogUtils.getContext();

        int resourceId;

        switch (status) {
            case IO_ERROR:
                resourceId = R.string.err_cannot_connect_server;
                break;
            case TIMEOUT_ERROR:
                resourceId = R.string.err_connect_server_timeout_error;
                break;
            case DNS_ERROR:
                resourceId = R.string.err_cannot_connect_server_dns_error;
                break;
            case INTERNAL_ERROR:
                resourceId = R.string.err_server_internal_error;
                break;
            case JSON_ERROR:
                resourceId = R.string.err_internal_error;
                break;
            default:
                resourceId = R.string.err_unknown_error;
        }

        return context.getString(resourceId);
    }

    /**
     * 解析JSON字符串
     */
    @SuppressWarnings("unchecked")
    class ParseTask extends AsyncTask<String, Void, ParseResult<T>> {

        /**
         * Runs on a background thread and only builds a ParseResult; mResult 0 means success, 1 a
         * server-reported error and 2 a failure with a Status.
         */
        @NonNull
        @Override
        protected ParseResult<T> doInBackground(String... params) {
            String respJson = params[0];
            Logger.debug("request", respJson + "");
            ParseResult result = new ParseResult();
            RespModel respModel = JsonUtil.fromJson(respJson, RespModel.class);
            // mResult: 0 success, 1 error, 2 failure
            if (respModel == null) {
                result.mResult = 2;
                result.mStatus = WlqqTaskResult.Status.JSON_ERROR;
            } else {
                // The uuid is read only when msg contains the text uuid; if msg is not JSON or
                // lacks the key, the exception is caught and mUUID keeps its value. The same msg
                // is still used by the status branch below.
                if (!TextUtils.isEmpty(respModel.msg) && respModel.msg.contains("uuid")) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(respModel.msg);
                        mUUID = json.getString("uuid");
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
                switch (respModel.status) {
                    case 0:
                        // For status 0, msg becomes the success text later handed to mMsgListener.
                        result.mSuccessMsg = respModel.msg;
                        if (Void.class.equals(mType)) {
                            result.mResult = 0;
                            result.mObject = null;
                        } else {
                            T retObj = (T) JsonUtil.fromJson(respModel.data, mType);
                            if (retObj == null && !isUseCompatibleMode()) {
                                result.mResult = 2;
                                result.mStatus = WlqqTaskResult.Status.JSON_ERROR;
                            } else {
                                result.mResult = 0;
                                result.mObject = retObj;
                            }
                        }
                        break;
                    // For status 2, msg must be JSON; optString gives an empty string for a
                    // missing errorCode or errorMsg, and msg that is not JSON turns into a
                    // JSON_ERROR failure.
                    case 2:
                        try {
                            result.mResult = 1;
                            JSONObject jsonObject = new JSONObject(respModel.msg);
                            result.mErrorCode = jsonObject.optString("errorCode");
                            result.mErrorMsg = jsonObject.optString("errorMsg");
                        } catch (JSONException e) {
                            result.mResult = 2;
                            result.mStatus = WlqqTaskResult.Status.JSON_ERROR;
                        }
                        break;
                    case 3:
                        result.mResult = 2;
                        try {
                            // msg names a Status constant, e.g. TIMEOUT_ERROR, which later picks
                            // the timeout text; an unknown name or a null msg is caught and
                            // becomes UNKNOWN_ERROR.
                            result.mStatus = WlqqTaskResult.Status.valueOf(respModel.msg);
                        } catch (Exception e) {
                            result.mStatus = WlqqTaskResult.Status.UNKNOWN_ERROR;
                        }
                        break;
                    default:
                        // Any other status, 1 included, is a failure with UNKNOWN_ERROR.
                        result.mResult = 2;
                        result.mStatus = WlqqTaskResult.Status.UNKNOWN_ERROR;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(@NonNull ParseResult<T> result) {
            // AsyncTask runs this on the main thread, so the listener is always called there. On
            // success, the message listener runs after onSuccess and only when set.
            switch (result.mResult) {
                case 1:
                    mListener.onError(result.mErrorCode, result.mErrorMsg);
                    break;
                case 2:
                    mListener.onFailure(result.mStatus, getFailureMessage(result.mStatus));
                    break;
                case 0:
                    mListener.onSuccess(result.mObject);
                    if (mMsgListener != null) {
                        mMsgListener.getMsg(result.mSuccessMsg);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public WlqqTaskListener<T> getTaskListener() {
        return mListener;
    }

    public void setTaskListener(WlqqTaskListener<T> taskListener) {
        // onPostExecute reads this field when it runs, so a new listener also receives responses
        // parsed after the change.
        mListener = taskListener;
    }

    public Map<String, Object> getTaskParams() {
        return mParams;
    }

    public void setTaskParams(Map<String, Object> taskParams) {
        // Affects only a later execute, because execute copies the map at call time.
        this.mParams = taskParams;
    }

    public WlqqTaskMsgListener getTaskMsgListener() {
        return mMsgListener;
    }

    public void setTaskMsgListener(WlqqTaskMsgListener taskMsgListener) {
        this.mMsgListener = taskMsgListener;
    }
}
