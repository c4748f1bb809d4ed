package com.solnorix.etcobureader.reader;

/**
 * 连接充值宝时执行的各状态下的回调
 * */
public interface ConnectCallback {
    /** 连接中 */
    void onConnecting();

    /** 监听状态改变 */
    void onStatusChanged(ObuReader.ConnectStatus status);

    /** 断开连接 */
    void onDisconnected();
}
