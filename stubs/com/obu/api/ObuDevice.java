// Stand-in for the vendor's OBU SDK device interface (com.obu.api): what a connected OBU offers the app.
package com.obu.api;

import etc.obu.data.CardTransactionRecord;
import etc.obu.data.CommStatus;
import etc.obu.data.DeviceInfo;
import etc.obu.data.ServiceStatus;

import java.util.List;

public interface ObuDevice {
    DeviceInfo getDeviceInfo();

    int authDevice(int keyLength, String keyId, String key);

    int sendCommand(boolean isForObuApp, byte cmdId, byte[] cmdData, int dataLen, byte[] response);

    String sendApdu(String apdu);

    CommStatus getCommStatus();

    void disconnect();

    ServiceStatus readTransactionRecords(String cardNo, int count, List<CardTransactionRecord> records);
}
