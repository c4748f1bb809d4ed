package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Connect states of the OBU link; the ordinal is reported to analytics.
 */
public enum ConnectStatus {
    CONNECT_IDLE, FOUND_DEVICE, SCAN_TIMEOUT, CONNECT_GATT, CONNECT_GATT_TIMEOUT, CONNECT_GATT_FAIL,
    SERVICES_DISCOVERED, SERVICES_DISCOVERED_TIMEOUT, CONNECT_TIMEOUT, CONNECT_ALREADY, DISCONNECTED;

    public static String toName(ConnectStatus status) {
        return status == null ? "" : status.name();
    }
}
