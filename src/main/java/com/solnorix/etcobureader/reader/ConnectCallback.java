package com.solnorix.etcobureader.reader;

/**
 * 连接充值宝时执行的各状态下的回调
 * */
public interface ConnectCallback {
    /** 连接中 */
    void onConnecting();

    /** 连接失败, status 为失败原因 */
    void onConnectFailed(ObuReader.ConnectStatus status);

    /** 连接成功 */
    void onConnected();
}
