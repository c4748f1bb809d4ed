// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): device configuration (area flag, last connected device).
package com.lannovio.bluetooth.manage;

public class DeviceConfig {
    static String deviceName;
    static String deviceAddress;

    /** The one setter of the area flag: BluetoothSettings.areaFlag and BleApi.mAreaFlag always hold this value. */
    public static void setArea(int areaFlag) {
        BluetoothSettings.areaFlag = (byte) areaFlag;
        BleApi.mAreaFlag = (byte) areaFlag;
    }

    public static void saveDevice(String name, String address) {
        deviceName = name;
        deviceAddress = address;
    }
}
