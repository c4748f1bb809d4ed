package com.solnorix.etc.charge;

import static com.solnorix.etc.TestStatics.resetTapGuards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.wallet.PluginBridgeActivity;
import com.solnorix.simcard.SimulatedCard;
import com.storage.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/** Recharge on the built-in POS (SQ27): the read card, order checks on the ETC stand-in, the wallet's answer. */
@RunWith(RobolectricTestRunner.class)
public class ChargeFlowTest {

    private EtcServer server;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("SQ27");
        CacheStore.remove("cardNetNumber");
        CardHandleClient.release();
        resetTapGuards(); // the pages' double-tap guards are process-wide wall clocks
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
        CardHandleClient.release();
        SimulatedCard.get().reset();
    }

    /** Idles the main looper (past the pages' double-tap guards) until the page starts the next one. */
    private static Intent awaitStarted(Activity page) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void orderIsMadeAndPaidThroughTheWalletWhichAnswersUnpaid() throws Exception {
        // The read-card page caches the card it read (its report to the VFJ server stops at the blank key, so
        // the card is read here the same way without the report).
        CardHandleClient client = CardHandleClient.getInstance(RuntimeEnvironment.getApplication());
        client.readCardInfo();
        client = CardHandleClient.getInstance(RuntimeEnvironment.getApplication());
        CacheStore.put("UserCard", client.readUserCard());
        Intent chargeIntent = new Intent(RuntimeEnvironment.getApplication(), ChargeActivity.class);

        Activity charge = Robolectric.buildActivity(ChargeActivity.class, chargeIntent).setup().get();
        assertEquals("52011801000000123456", ((TextView) charge.findViewById(R.id.tv_card_number)).getText().toString());
        ((TextView) charge.findViewById(R.id.et_money)).setText("100");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        charge.findViewById(R.id.btn_submit).performClick();

        // No open order: the server makes one, and the POS first asks to take the ETC card off.
        Intent tip = awaitStarted(charge);
        assertEquals(OperationTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("remove_etc", tip.getAction());
        shadowOf(charge).receiveResult(tip, 17, null);

        Intent wallet = awaitStarted(charge);
        assertEquals("com.solnorix.plugin.wallet.PluginBridgeActivity", wallet.getComponent().getClassName());
        Bundle pay = wallet.getBundleExtra("param");
        assertNotNull(pay.getString("voucherId"));
        assertEquals("ETC", pay.getString("source"));

        // The billing stand-in answers unpaid: nothing is written to the card.
        Activity billing = Robolectric.buildActivity(PluginBridgeActivity.class, wallet).setup().get();
        for (int i = 0; i < 2000 && !billing.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(billing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
        shadowOf(charge).receiveResult(wallet, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        assertNull(awaitStarted(charge));
    }
}
