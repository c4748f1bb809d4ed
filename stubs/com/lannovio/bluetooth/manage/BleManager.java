// Stand-in for the vendor's "BleApi" OBU SDK (com.lannovio.bluetooth.manage): the OBU link; every card APDU of this SDK goes to the simulated card here.
package com.lannovio.bluetooth.manage;

import com.solnorix.simcard.SimulatedCard;

public class BleManager {
    private static volatile boolean linked;
    private static volatile byte ackStatus;

    /** Ack byte of the last OBU frame: 0 = done, 0xE3 = no card in the slot, -4 = no link. */
    public static byte getAckStatus() {
        return ackStatus;
    }

    public static void setLinked(boolean up) {
        linked = up;
        ackStatus = 0;
    }

    public static boolean isLinked() {
        return linked;
    }

    /** Sends one APDU (hex) to the card in the OBU; returns data + SW as hex, or null if the OBU could not deliver it. */
    public static String exchange(String apdu) {
        if (!linked) {
            ackStatus = -4;
            return null;
        }
        if (!SimulatedCard.get().isPresent()) {
            ackStatus = (byte) 0xE3;
            return null;
        }
        ackStatus = 0;
        return SimulatedCard.get().transmit(apdu);
    }
}
