// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): scan filter: keeps the RSSI of each scanned device and matches it against the rules.
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothDevice;

import etc.obu.data.DeviceFilterRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceFilter {
    private final List<DeviceFilterRule> rules = new ArrayList<>();
    private final Map<String, Integer> rssis = new HashMap<>();

    public void addDevice(BluetoothDevice device, int rssi) {
        rssis.put(device.getAddress(), rssi);
    }

    public boolean matches(BluetoothDevice device) {
        if (rules.isEmpty()) {
            return true;
        }
        String name = device.getName() == null ? "" : device.getName();
        Integer rssi = rssis.get(device.getAddress());
        for (DeviceFilterRule rule : rules) {
            if (name.startsWith(rule.namePrefix) && rssi != null && rssi >= rule.minRssi) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        rssis.clear();
    }

    public boolean setRules(List<DeviceFilterRule> list) {
        rules.clear();
        if (list == null) {
            return false;
        }
        rules.addAll(list);
        return true;
    }
}
