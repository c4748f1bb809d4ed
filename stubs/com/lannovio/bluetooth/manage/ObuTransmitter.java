// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): transmitter of area flag 0; card APDUs go to the card, commands for the OBU application are not simulated.
package com.lannovio.bluetooth.manage;

public class ObuTransmitter {
    public static int transmit(boolean isForObuApp, byte cmdId, byte[] cmdData, int dataLen, byte[] response) {
        if (isForObuApp) {
            BleTools.log("OBU application command not simulated: " + cmdId);
            return -1;
        }
        return PacketTransmitter.transmit(cmdData, dataLen, response);
    }
}
