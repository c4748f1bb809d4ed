// Stand-in for the Urovo POS platform's obfuscated contactless (PICC) reader (android.device.c): the simulated card is in its field.
package android.device;

import com.solnorix.simcard.SimulatedCard;

public class c {
    private boolean opened;
    private boolean active;

    /** Opens the reader. */
    public int a() {
        opened = true;
        return 0;
    }

    /** Request: fills the card type and ATS; returns the ATS length, or -1 with no card in the field. */
    public int a(byte[] cardType, byte[] ats) {
        if (!opened || !SimulatedCard.get().isPresent()) {
            return -1;
        }
        byte[] atr = SimulatedCard.get().powerOn();
        int n = Math.min(atr.length, ats.length);
        System.arraycopy(atr, 0, ats, 0, n);
        cardType[0] = 'B';
        return n;
    }

    /** Anticollision/select: fills the card's UID; returns its length, or -1. */
    public int b(byte[] uid, byte[] next) {
        if (!opened || !SimulatedCard.get().isPresent()) {
            return -1;
        }
        byte[] id = SimulatedCard.fromHex(SimulatedCard.get().getSetting("uid"));
        System.arraycopy(id, 0, uid, 0, id.length);
        return id.length;
    }

    /** Activates the card for APDUs: 0, or -1 with no card in the field. */
    public int b() {
        active = SimulatedCard.get().isPresent();
        return active ? 0 : -1;
    }

    /** Response data (without SW) go to rsp and the SW to sw; returns the data length, or -1. */
    public int a(byte[] apdu, int apduLen, byte[] rsp, byte[] sw) {
        if (!active || !SimulatedCard.get().isPresent()) {
            return -1;
        }
        byte[] cmd = new byte[apduLen];
        System.arraycopy(apdu, 0, cmd, 0, apduLen);
        byte[] out = SimulatedCard.get().transmit(cmd);
        System.arraycopy(out, 0, rsp, 0, out.length - 2);
        sw[0] = out[out.length - 2];
        sw[1] = out[out.length - 1];
        return out.length - 2;
    }
}
