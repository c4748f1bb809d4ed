package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Device information read from the OBU by BleService.getDeviceInfo.
 */
public class DeviceInfo2 {
    public String name;
    public String address;
    public String serialNo;
    public String devName;
    public String obuType;
    public String version;
    public String cardKey;
    public String obuModel;
    public String obuId;
}
