/*
 * Wraps a Bluetooth device found during a scan with its name, address and signal strength, sorts
 * strongest signal first, and treats two entries as equal when their addresses match.
 */
package com.solnorix.etcobureader.jlobu.service;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice implements Comparable<ScannedDevice> {
    private BluetoothDevice device = null;
    private String name = null;
    private String address = null;
    private int rssi = 0;

    @Override
    public int compareTo(ScannedDevice another) {
        return compareRssi(another);
    }

    public ScannedDevice(BluetoothDevice device, String name, String address, int rssi) {
        this.device = device;
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name == null?"Unknown Device":name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int compareRssi(ScannedDevice another) {
        // Arguments are swapped to give descending order: comparing -40 against -70 computes
        // compare(-70, -40), a negative result, so -40 sorts first.
        return Integer.compare(another.getRssi(), rssi);
    }

    @Override
    public String toString(){
        return getName() + " [" + getAddress() + "] Rssi = " + getRssi();
    }

    @Override
    public boolean equals(Object o) {
        // A BluetoothDevice with the same address also compares equal; a null address on this
        // object throws.
        if(o instanceof ScannedDevice)
            return getAddress().equals(((ScannedDevice) o).getAddress());

        if(o instanceof BluetoothDevice)
            return getAddress().equals(((BluetoothDevice) o).getAddress());

        return false;
    }
}
