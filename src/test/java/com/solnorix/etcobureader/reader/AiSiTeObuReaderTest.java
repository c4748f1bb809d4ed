/*
 * Connects a type-3 OBU through ObuConnectManager, then uses the card channel handed to the
 * delegate as an ObuReader. The delegate only records that channel and answers every lookup with
 * an empty string. Both the success and the failure callback count down the latch, so the
 * connected flag tells them apart after the wait. resetCard restores the shared simulated card
 * afterwards.
 */
package com.solnorix.etcobureader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvelin.gz.hcb.CardChannel;
import com.elvelin.utils.ApduException;
import com.solnorix.etcobureader.utils.DelegateHolder;
import com.solnorix.simcard.SimulatedCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Type-3 OBU: the connect registers the AiSiTe reader as card channel, which talks to the simulated card. */
@RunWith(RobolectricTestRunner.class)
public class AiSiTeObuReaderTest {

    @After
    public void resetCard() {
        SimulatedCard.get().reset();
    }

    @Test
    public void connectedReaderSendsApdusAndReadsRecords() throws Exception {
        // A one-slot array lets the anonymous delegate hand the channel back to the test.
        final CardChannel[] registered = new CardChannel[1];
        DelegateHolder.getInstance().setDelegate(new DelegateHolder.Delegate() {
            public void logWithInt(String title, String func, String tag, int i) { }
            public void logWithObject(String title, String func, String tag, Object o) { }
            public void setCardChannel(CardChannel channel) { registered[0] = channel; }
            public String lookup(String key) { return ""; }
        });
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] connected = new boolean[1];
        ObuConnectManager ocm = ObuConnectManager.getInstance(RuntimeEnvironment.getApplication());
        ocm.setConnectType(3);
        ocm.connect(new ConnectCallback() {
            public void onConnecting() { }
            public void onConnectFailed(ObuReader.ConnectStatus status) { done.countDown(); }
            public void onConnected() { connected[0] = true; done.countDown(); }
        });
        // Fails the test if neither callback fires within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(connected[0]);
        ObuReader reader = (ObuReader) registered[0];
        assertEquals("5201000000000001", reader.getSn());

        // data come back without the OBU's length byte and without the SW
        reader.transmitHex("00A40000021001");
        assertEquals("00002710", SimulatedCard.toHex(reader.transmitHex("805C000204")));
        try {
            // A status word other than 9000 is thrown as an ApduException whose message is that
            // status word.
            reader.transmitHex("00B203C400");
            fail();
        } catch (ApduException e) {
            assertEquals("6A83", e.getMessage());
        }

        // fast read: the 23-byte 0018 records, concatenated
        assertTrue(reader.supportsFastRead());
        // Each 23-byte record is 46 hex digits; the result holds two of them back to back.
        assertEquals("0002000000000013880252010000000120240301101500"
                + "0001000000000005DC0652010000000220240215083000",
                SimulatedCard.toHex(reader.readCardRecords(10, "123456")));
    }
}
