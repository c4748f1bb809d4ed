package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Function switches of the device.
 */
public class FunctionStatus {
}
