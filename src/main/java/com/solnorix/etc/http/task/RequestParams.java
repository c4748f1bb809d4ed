package com.solnorix.etc.http.task;

import java.util.Map;

/**
 * Holds the caller's map without copying it, so later changes, such as an added trackId, appear in
 * both.
 */
public class RequestParams {
    public RequestParams(Map<String, Object> p) {
        this.params = p;
    }

    public Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }
}
