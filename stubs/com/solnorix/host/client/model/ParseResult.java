// Stand-in for the host client library's ParseResult: a parsed WlqqTask reply.
package com.solnorix.host.client.model;

import com.solnorix.host.client.http.wlqq.WlqqTaskResult;

public class ParseResult<T> {

    public int mResult;
    public WlqqTaskResult.Status mStatus;
    public String mErrorCode;
    public String mErrorMsg;
    public String mSuccessMsg;
    public T mObject;
}
