package com.solnorix.simcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.device.IccManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** APDUs through the POS contact reader stand-in to the simulated ETC card. */
public class SimulatedCardApduTest {

    private IccManager reader;

    @Before
    public void powerUp() {
        reader = new IccManager();
        reader.open((byte) 0, (byte) 1, (byte) 1);
        assertTrue(reader.activate(new byte[64]) > 0);
    }

    @After
    public void resetCard() {
        SimulatedCard.get().reset();
    }

    private String send(String apdu) {
        byte[] cmd = SimulatedCard.fromHex(apdu);
        byte[] rsp = new byte[258];
        byte[] sw = new byte[2];
        int len = reader.apduTransmit(cmd, (char) cmd.length, rsp, sw);
        assertTrue(len >= 2);
        byte[] out = new byte[len];
        System.arraycopy(rsp, 0, out, 0, len);
        assertTrue(SimulatedCard.toHex(out).endsWith(SimulatedCard.toHex(sw)));
        return SimulatedCard.toHex(out);
    }

    @Test
    public void readsFilesAndBalanceAndRejectsUnknownCommands() {
        assertTrue(send("00A40000021001").endsWith("9000"));
        String f0015 = send("00B0950000");
        assertEquals(50 * 2 + 4, f0015.length());
        assertEquals("5201", f0015.substring(20, 24));
        assertEquals(f0015.substring(0, 86) + "9000", send("00B095002B"));
        assertEquals("000027109000", send("805C000204"));
        assertTrue(send("00B201C400").startsWith("0002"));
        assertEquals("6A83", send("00B209C400"));
        assertEquals("6A82", send("00A40000020099"));
        assertEquals("6D00", send("00FF000000"));
        assertEquals("6D00", send(""));
    }

    @Test
    public void loadAddsTheAmountAndALockedApplicationRefusesSelect() {
        send("00A40000021001");
        assertEquals("6985", send("805200000B2024060112000000000000"));
        String init = send("805000020B01000003E8520100000009");
        assertEquals("00002710" + "0003", init.substring(0, 12));
        assertEquals("00000000" + "9000", send("805200000B2024060112000000000000"));
        assertEquals("00002AF89000", send("805C000204"));
        assertEquals("0003000000000003E802520100000009202406011200009000", send("00B201C400"));
        SimulatedCard.get().setLocked(true);
        assertEquals("9303", send("00A40000021001"));
    }
}
