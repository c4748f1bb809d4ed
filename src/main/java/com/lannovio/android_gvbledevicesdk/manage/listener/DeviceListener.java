/*
 * Callbacks for the device link: a failure with its ConnectStatus, success, or disconnect.
 */
package com.lannovio.android_gvbledevicesdk.manage.listener;

import com.lannovio.android_gvbledevicesdk.manage.bean.ConnectStatus;

public interface DeviceListener {
    void onConnectError(ConnectStatus status);

    void onConnectSuccess();

    void onDisconnected();
}
