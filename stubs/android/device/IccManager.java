// Stand-in for the Urovo POS platform's contact card reader (android.device.IccManager): the simulated card sits in its slot.
package android.device;

import com.solnorix.simcard.SimulatedCard;

public class IccManager {
    private boolean opened;
    private boolean powered;

    public int open(byte slot, byte cardType, byte voltage) {
        opened = true;
        return 0;
    }

    /** 0 when a card is in the slot, -1 otherwise. */
    public int detect() {
        return opened && SimulatedCard.get().isPresent() ? 0 : -1;
    }

    /** Powers the card up; returns the ATR length, or -1. */
    public int activate(byte[] atr) {
        if (detect() != 0) {
            return -1;
        }
        byte[] a = SimulatedCard.get().powerOn();
        System.arraycopy(a, 0, atr, 0, a.length);
        powered = true;
        return a.length;
    }

    /** Response data followed by SW1 SW2 go to rsp (the SW also to sw); returns their length, or -1. */
    public int apduTransmit(byte[] apdu, char apduLen, byte[] rsp, byte[] sw) {
        if (!powered || detect() != 0) {
            return -1;
        }
        byte[] cmd = new byte[apduLen];
        System.arraycopy(apdu, 0, cmd, 0, apduLen);
        byte[] out = SimulatedCard.get().transmit(cmd);
        System.arraycopy(out, 0, rsp, 0, out.length);
        sw[0] = out[out.length - 2];
        sw[1] = out[out.length - 1];
        return out.length;
    }
}
