// Stand-in for the UMS uAPI service's CPU card handler: sends each APDUCmd to the simulated card.
package com.ums.upos.uapi.card.cpu;

import com.solnorix.simcard.SimulatedCard;

public class CpuCardHandler implements a {
    @Override
    public int a(APDUCmd cmd) {
        if (!SimulatedCard.get().isPresent()) {
            cmd.setSw((byte) 0, (byte) 0);
            return -1;
        }
        int lc = cmd.getLc();
        boolean hasLe = cmd.getLe() >= 0;
        byte[] apdu = new byte[4 + (lc > 0 ? 1 + lc : 0) + (hasLe ? 1 : 0)];
        apdu[0] = cmd.getCla();
        apdu[1] = cmd.getIns();
        apdu[2] = cmd.getP1();
        apdu[3] = cmd.getP2();
        if (lc > 0) {
            apdu[4] = (byte) lc;
            System.arraycopy(cmd.getDataIn(), 0, apdu, 5, lc);
        }
        if (hasLe) {
            apdu[apdu.length - 1] = (byte) cmd.getLe();
        }
        byte[] out = SimulatedCard.get().transmit(apdu);
        System.arraycopy(out, 0, cmd.getDataOut(), 0, out.length - 2);
        cmd.setDataOutLen(out.length - 2);
        cmd.setSw(out[out.length - 2], out[out.length - 1]);
        return 0;
    }

    @Override
    public boolean a(byte[] atr) {
        if (!SimulatedCard.get().isPresent()) {
            return false;
        }
        byte[] a = SimulatedCard.get().powerOn();
        System.arraycopy(a, 0, atr, 0, Math.min(a.length, atr.length));
        return true;
    }
}
