package com.solnorix.etc.guangxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvelin.gz.hcb.CardChannel;
import com.solnorix.etc.model.entities.GxChangeLevelResult;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.utils.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class GuangxiCardHandlerTest {

    /** Answers the handler's (blank) APDUs in order from a script; an empty script answers no data. */
    static class ScriptedChannel implements CardChannel {
        final Deque<byte[]> replies = new ArrayDeque<>();
        int sent;

        @Override
        public byte[] transmit() {
            return new byte[0];
        }

        @Override
        public byte[] transmitHex(String hex) {
            sent++;
            return replies.isEmpty() ? new byte[0] : replies.poll();
        }
    }

    private EtcServer server;
    private final ScriptedChannel card = new ScriptedChannel();
    private GuangxiCardHandler handler;
    private String cardNo;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
        byte[] f0015 = new byte[43];
        f0015[9] = 0x10;
        f0015[10] = 0x45;
        f0015[11] = 0x01;
        f0015[19] = 0x07;
        // select, 0019, version, 0015, record, balance
        card.replies.add(new byte[0]);
        card.replies.add(new byte[43]);
        card.replies.add(new byte[0]);
        card.replies.add(f0015);
        card.replies.add(new byte[0]);
        card.replies.add(new byte[4]);
        handler = new GuangxiCardHandler(RuntimeEnvironment.getApplication(), card);
        handler.readUserCard();
        cardNo = "45010000000000000007";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void levelChangeWritesOnlyWhatTheServerAllows() throws Exception {
        // paid, no level request yet: can-change-level says no, nothing beyond the special-state read
        int sent = card.sent;
        assertFalse(handler.changeLevel(cardNo, true).result);
        assertEquals(sent + 2, card.sent);

        // activation asks for the change; the 001B cryptogram the server answers is blank and stops the write
        try {
            handler.changeLevel(cardNo, false);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("gxWrite001b"));
        }

        // paid again: the server now allows it, so the 001B write starts (and stops at the blank cryptogram)
        sent = card.sent;
        GxChangeLevelResult paid = handler.changeLevel(cardNo, true);
        assertFalse(paid.result);
        assertEquals(sent + 4, card.sent);

        // a card already in the special state counts as changed without the server
        byte[] state = new byte[21];
        state[19] = 0x02;
        card.replies.add(new byte[0]);
        card.replies.add(state);
        assertTrue(handler.changeLevel("45019999999999999999", true).result);
    }
}
