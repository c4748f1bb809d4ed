package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Reply of the query-device-info command (80), kept as returned by the device.
 */
public class DeviceInfo3 {
    public String data;

    public void parse(String hex) {
        this.data = hex;
    }
}
