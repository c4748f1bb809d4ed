package com.solnorix.host.client.http.wlqq;

/**
 * Receives the parsed outcome of a WlqqTask: the entity, a business error (code and message from
 * the server) or a failure status.
 */
public interface WlqqTaskListener<T> {

    void onSuccess(T result);

    void onError(String errorCode, String errorMsg);

    void onFailure(WlqqTaskResult.Status status, String message);
}
