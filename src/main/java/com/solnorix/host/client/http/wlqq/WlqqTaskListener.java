package com.solnorix.host.client.http.wlqq;

/**
 * Result callbacks of a WlqqTask: success with the parsed data, a business error (errorCode,
 * errorMsg) or a transport failure.
 */
public interface WlqqTaskListener<T> {

    void onSuccess(T result);

    void onError(String errorCode, String errorMsg);

    void onFailure(WlqqTaskResult.Status status, String message);
}
