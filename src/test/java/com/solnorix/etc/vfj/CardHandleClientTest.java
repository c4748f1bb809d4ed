package com.solnorix.etc.vfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elvelin.card.gz.TerminalInfo;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.solnorix.etc.card.GanSuCardClient;
import com.solnorix.etc.card.JiangsuCardHandler;
import com.solnorix.etc.card.LiaoNingCardClient;
import com.solnorix.etc.card.ShanDongCardClient;
import com.solnorix.etc.card.ShandongCardHandler;
import com.solnorix.etc.carddata.ShanxiCardHandler;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.simcard.SimulatedCard;
import com.storage.cache.CacheStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

/** CardHandleClient on the built-in POS reader (SQ27, contactless) with the simulated card in its field. */
@RunWith(RobolectricTestRunner.class)
public class CardHandleClientTest {

    private Context context;

    @Before
    public void setUp() {
        ShadowBuild.setModel("SQ27");
        context = RuntimeEnvironment.getApplication();
        CacheStore.remove("cardNetNumber");
        CardHandleClient.release();
    }

    @After
    public void tearDown() {
        CardHandleClient.release();
        SimulatedCard.get().reset();
    }

    /** The card's 0015 net number, read by readCardInfo, picks the province handler; others go to VFJ (Guizhou). */
    @Test
    public void netNumberPicksHandler() throws Exception {
        Object[][] cases = {
                {"3201", JiangsuCardHandler.class}, {"3701", ShandongCardHandler.class},
                {"3702", ShanDongCardClient.class}, {"6201", GanSuCardClient.class},
                {"2101", LiaoNingCardClient.class}, {"6101", ShanxiCardHandler.class},
                {"5201", VfjCardClient.class}, {"9901", VfjCardClient.class}};
        for (Object[] c : cases) {
            insertCard((String) c[0]);
            CardHandleClient.release();
            CardHandleClient.getInstance(context).readCardInfo();
            CardHandleClient client = CardHandleClient.getInstance(context);
            assertEquals(c[0].toString(), c[1], client.getClass());
        }
        // A province handler whose APDUs are blank ends in its own error path instead of reading.
        insertCard("3201");
        CardHandleClient.release();
        CardHandleClient.getInstance(context).readCardInfo();
        try {
            CardHandleClient.getInstance(context).readUserCard();
            fail("blank APDU read a card");
        } catch (ApduException expected) {
        }
    }

    /** Guizhou card: number, balance and the 0018 records, the way the read-card screen reads them. */
    @Test
    public void readsCardNumberBalanceAndRecords() throws Exception {
        CardHandleClient client = CardHandleClient.getInstance(context);
        client.readCardInfo();
        if (CardHandleClient.isNetNoChanged()) {
            client = CardHandleClient.getInstance(context);
        }
        UserCard card = client.readUserCard();
        assertEquals(10000, card.getBalance());
        TerminalInfo f0015 = new TerminalInfo(card.getF0015());
        assertEquals("52011801000000123456", SimulatedCard.toHex(f0015.getAreaCodeBytes()) + f0015.getCardNumber());

        List<TransactionRecordAdapter> records = client.readChargeRecords();
        assertEquals(2, records.size());
        assertEquals(5000, records.get(0).getAmount());
        assertEquals(2, records.get(0).getTransactionType());
        assertEquals(1500, records.get(1).getAmount());
        // Only loads (type 2) go to the server as card history.
        JSONArray history = new JSONArray(CardHandleClient.getChargeRecordJson());
        assertEquals(1, history.length());
        assertEquals("2024-03-01 10:15:00", history.getJSONObject(0).getString("time"));
    }

    private static void insertCard(String netNo) throws Exception {
        String props;
        try (InputStream in = SimulatedCard.class.getResourceAsStream("card.properties");
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            props = s.next();
        }
        props = props.replace("B9F3D6DD00000000164052011801", "B9F3D6DD0000000016" + "40" + netNo + "1801");
        SimulatedCard.get().load(new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
