/*
 * Packs a request description into a JSON string and hands it to the host service named
 * WlqqApiService with operation code 2. Responses that arrive later through the host callback are
 * forwarded to the caller's Callback. The immediate reply is parsed as a RespModel: an OK status
 * yields its data field as a long task id, and every other outcome, any exception included, yields
 * -1.
 */
package com.solnorix.host.client.http.wlqq;

import android.support.annotation.Nullable;

import com.solnorix.host.HostService;
import com.solnorix.host.client.model.RespModel;
import com.solnorix.host.client.utils.HostServiceClientUtil;
import com.solnorix.host.client.utils.JsonUtil;
import com.solnorix.utils.Logger;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class SyncWlqqTaskRequester {
    private static final String TAG = "SyncWlqqTaskRequester";

    private SyncWlqqTaskRequester() {

    }

    static long request(String host,
                        String hostType,
                        String serviceApiUrl,
                        @Nullable Map<String, Object> paramString,
                        boolean encrypt,
                        boolean withSession,
                        boolean newEncrypt,
                        String dispatchApi,
                        boolean withoutSession,
                        boolean useProxy,
                        boolean silent,
                        boolean httpCodeSilent,
                        boolean errorCodeSilent,
                        @Nullable Map<String, String> headerString,
                        Callback callback) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("host", host);
            jsonObject.put("hostType", hostType);
            jsonObject.put("serviceAPIUrl", serviceApiUrl);
            jsonObject.put("dispatchApi", dispatchApi);

            JSONObject paramJson = new JSONObject();

            // A null map becomes an empty JSON object, so paramString and headerString are always
            // present in the request.
            if (paramString != null) {
                Set<String> keySet = paramString.keySet();
                for (String key : keySet) {
                    Object value = paramString.get(key);
                    paramJson.put(key, value);
                }
            }

            jsonObject.put("paramString", paramJson);

            JSONObject headerJson = new JSONObject();
            if (headerString != null) {
                Set<String> set = headerString.keySet();

                for (String key : set) {
                    headerJson.put(key, headerString.get(key));
                }
            }

            jsonObject.put("headerString", headerJson);

            // Each boolean sets one bit: encrypt 1, newEncrypt 2, withSession 4, withoutSession 8,
            // useProxy 16, silent 32, httpCodeSilent 64, errorCodeSilent 128. withSession assigns
            // rather than ORs, which gives the same result because it runs while flags is still 0.
            // Example: encrypt, withSession and silent give 1 + 4 + 32 = 37.
            int flags = 0;

            if (withSession) {
                flags = 1 << 2;
            }

            if (encrypt) {
                flags |= 1;
            }

            if (newEncrypt) {
                flags |= 1 << 1;
            }

            if (withoutSession) {
                flags |= 1 << 3;
            }

            if (useProxy) {
                flags |= 1 << 4;
            }

            if (silent) {
                flags |= 1 << 5;
            }

            if (httpCodeSilent) {
                flags |= 1 << 6;
            }

            if (errorCodeSilent) {
                flags |= 1 << 7;
            }

            jsonObject.put("flags", flags);

            String text = jsonObject.toString();

            // The return value is the synchronous reply cast to String, while later response
            // strings reach the caller only through the anonymous callback.
            String result = (String) HostServiceClientUtil.callHostService("WlqqApiService", 2, text, new HostService.Callback() {
                @Override
                public void onData(String respJson) {
                    callback.onData(respJson);
                }
            });

            // A null reply or an unparsable one leaves respModel null and falls through to -1.
            RespModel respModel = JsonUtil.fromJson(result, RespModel.class);

            if (respModel != null) {
                if (respModel.status == HostService.Response.OK.status) {
                    // A non-numeric data field throws NumberFormatException, which the catch below
                    // turns into -1.
                    return Long.parseLong(respModel.data);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "error call HostService.WlqqApiService OP_EXECUTE", e);
        }
        return -1;
    }

    interface Callback {
        void onData(String respJson);
    }
}
