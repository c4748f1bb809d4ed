/*
 * Exercises both directions of the JL OBU link. MessageBuilder splits an outgoing command into
 * framed packets, and GattManager.onDataReceived reassembles incoming frames into
 * ObuManager.response and sets ObuManager.scanResult. The xor and frame helpers rebuild the wire
 * format on their own, so the checks do not reuse the code under test. All of the state they touch
 * is static, so setUp clears it before each test. The receive test depends on its call order,
 * because whether a frame counts as a resend depends on the frame before it.
 */
package com.solnorix.etcobureader.jlobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solnorix.etcobureader.jlobu.gatt.GattManager;
import com.solnorix.etcobureader.jlobu.message.MessageBuilder;
import com.solnorix.etcobureader.jlobu.message.MessageGroup;
import com.solnorix.etcobureader.jlobu.service.ObuManager;
import com.solnorix.etcobureader.jlobu.util.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JL OBU frame protocol: 0x24 prefix, XOR checksum, 13-byte packets, and the receive path. */
@RunWith(RobolectricTestRunner.class)
public class JlFrameTest {

    /**
     * XORs the bytes of a hex string and returns two upper-case hex digits; for "A1B2", 0xA1 ^
     * 0xB2 = 0x13.
     */
    private static String xor(String hex) {
        int x = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            x ^= Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return String.format("%02X", x);
    }

    /** An OBU frame as it arrives over GATT. */
    private static byte[] frame(String kind, String seq, String total, String data) {
        // The length byte counts data bytes, so 14 hex digits of data give 07.
        String body = kind + seq + total + String.format("%02X", data.length() / 2) + data;
        return HexUtils.hexToBytes("24" + body + xor(body));
    }

    @Before
    public void setUp() {
        GattManager.newProtocol = false;
        ObuManager.commandStage = 2;
        ObuManager.response = "";
        ObuManager.scanResult = 0;
        MessageBuilder.resetGroup();
        MessageBuilder.lastHeader = "";
    }

    @Test
    public void commandIsSplitIntoChecksummedPacketsOfThirteenBytes() throws Exception {
        String apdu = "00B201C417000000000000000000000000000000"; // 20 bytes
        MessageGroup group = MessageBuilder.buildMessages("A001", apdu);

        assertEquals(2, group.size());
        // The joined data are the header, a length byte 0x14 = 20 and the APDU: 23 bytes, split
        // into packets of 13 and 10.
        assertEquals("A00114" + apdu, group.joinData());
        for (int i = 0; i < group.size(); i++) {
            String f = group.getMessageString(i);
            String body = f.substring(2, f.length() - 2);
            assertEquals("24", f.substring(0, 2));
            assertEquals('A', f.charAt(2));
            // After the kind byte, each body holds the packet index, the total 02 and that
            // packet's data length.
            assertEquals(String.format("%02X02%02X", i, i == 0 ? 13 : 10), body.substring(2, 8));
            assertEquals(xor(body), f.substring(f.length() - 2));
        }
        // The second hex digit of the kind byte counts packets modulo 8, so a 7 is followed by 0.
        int first = Character.digit(group.getMessageString(0).charAt(3), 16);
        assertEquals((first + 1) % 8, Character.digit(group.getMessageString(1).charAt(3), 16));
    }

    @Test
    public void receivedFramesReachTheObuResponse() {
        GattManager gm = GattManager.getInstance();

        // The data are the A1 header, status 00 and the payload; the response keeps everything
        // after the status.
        gm.onDataReceived(null, frame("B1", "00", "01", "A1001122339000"));
        assertEquals("1122339000", ObuManager.response);
        assertEquals(1, ObuManager.scanResult);

        // a resent frame (same kind) is dropped; a bad checksum is dropped
        ObuManager.response = "";
        gm.onDataReceived(null, frame("B1", "00", "01", "A1004455669000"));
        byte[] bad = frame("B2", "00", "01", "A1004455669000");
        // Flipping the low bit of the checksum is enough to get the frame rejected.
        bad[bad.length - 1] ^= 1;
        gm.onDataReceived(null, bad);
        assertEquals("", ObuManager.response);

        // two packets are joined before the reply is handled
        gm.onDataReceived(null, frame("B3", "00", "02", "A1001122334455667788990011"));
        // The first of two packets is held until the second arrives.
        assertEquals("", ObuManager.response);
        gm.onDataReceived(null, frame("B4", "01", "02", "2233449000"));
        // The reply is the first packet's data after A100, followed by all of the second packet's
        // data.
        assertEquals("11223344556677889900112233449000", ObuManager.response);

        // a status other than 00 fails the command
        ObuManager.scanResult = 0;
        gm.onDataReceived(null, frame("B5", "00", "01", "A1E3"));
        assertEquals("FFFF", ObuManager.response);
        assertEquals(2, ObuManager.scanResult);
    }
}
