// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): type of an unused BlueToothService field.
package com.lannovio.bluetooth.manage;

public class ResultCallback {
}
