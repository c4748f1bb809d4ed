package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Parameters for DeviceManager.initDevice.
 */
public class DeviceInitInfo {
}
