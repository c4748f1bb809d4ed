package com.solnorix.host.client.http.wlqq;

/**
 * Receives the message that came with a successful reply.
 */
public interface WlqqTaskMsgListener {

    void getMsg(String msg);
}
