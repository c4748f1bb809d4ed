// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): SDK settings; areaFlag is the area flag DeviceConfig.setArea sets (mirrored in BleApi.mAreaFlag).
package com.lannovio.bluetooth.manage;

public class BluetoothSettings {
    public static byte areaFlag;
}
