/*
 * Receives one outcome of a request: a typed result or an ErrorCode.
 */
package com.solnorix.etc.model;

import com.solnorix.etc.constanct.ErrorCode;

public interface ResultCallback<T> {
    void onSuccess(T result);

    void onError(ErrorCode errorCode);
}
