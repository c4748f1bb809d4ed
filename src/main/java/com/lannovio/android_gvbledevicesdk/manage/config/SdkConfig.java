package com.lannovio.android_gvbledevicesdk.manage.config;

/**
 * SDK settings: serviceMode 0 binds BluetoothService, 1 creates it directly.
 */
public class SdkConfig {
    public static int serviceMode = 0;
}
