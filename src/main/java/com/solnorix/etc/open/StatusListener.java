/*
 * Callback that receives a status description and numeric code.
 */
package com.solnorix.etc.open;

/**
 * 状态变化回调
 */
public interface StatusListener {
    void onStatusChanged(String statusDesc, int statusCode);
}
