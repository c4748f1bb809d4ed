// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): frame transmitter; the frame's payload is a card APDU, answered by the card (data + SW copied to response).
package com.lannovio.bluetooth.manage;

import com.solnorix.simcard.SimulatedCard;

public class PacketTransmitter {
    /** Returns the response length, or -1 when the OBU gave no answer. */
    public static int transmit(byte[] cmdData, int dataLen, byte[] response) {
        byte[] apdu = new byte[dataLen];
        System.arraycopy(cmdData, 0, apdu, 0, dataLen);
        String resp = BleManager.exchange(SimulatedCard.toHex(apdu));
        if (resp == null) {
            return -1;
        }
        byte[] out = SimulatedCard.fromHex(resp);
        System.arraycopy(out, 0, response, 0, out.length);
        return out.length;
    }
}
