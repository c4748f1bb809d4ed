// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): SDK core (area flag, GATT handle, notification types, 0018 record reading through the card).
package com.lannovio.bluetooth.manage;

import android.bluetooth.BluetoothGatt;

import com.solnorix.simcard.SimulatedCard;

import etc.obu.data.CardTransactionRecord;

import java.util.List;

public class BleApi {
    /** Written only by DeviceConfig.setArea, together with BluetoothSettings.areaFlag. */
    public static byte mAreaFlag;
    static BluetoothGatt gatt;
    static volatile boolean writeComplete;

    public static void setGatt(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
    }

    public static void onWriteComplete() {
        writeComplete = true;
    }

    public static void onDisconnect() {
        gatt = null;
        BleManager.setLinked(false);
    }

    /** The first byte of an OBU notification is its type (3/4 card in/out, 5/6 tamper closed/open). */
    public static int parseDataType(byte[] data) {
        return data[0] & 0xFF;
    }

    /** Selects the ETC application and reads up to count records of 0018; returns 0, the failing status word, or -1 if the OBU gave no answer. */
    public static int readTransactionRecords(String cardNo, int count, List<CardTransactionRecord> records) {
        String select = BleManager.exchange("00A40000021001");
        if (select == null) {
            return -1;
        }
        if (!select.endsWith("9000")) {
            return Integer.parseInt(select.substring(select.length() - 4), 16);
        }
        for (int i = 1; i <= count; i++) {
            String resp = BleManager.exchange(String.format("00B2%02XC400", i));
            if (resp == null) {
                return -1;
            }
            if (resp.endsWith("6A83")) {
                break;
            }
            if (!resp.endsWith("9000")) {
                return Integer.parseInt(resp.substring(resp.length() - 4), 16);
            }
            records.add(new CardTransactionRecord(SimulatedCard.fromHex(resp.substring(0, resp.length() - 4))));
        }
        return 0;
    }
}
