package com.solnorix.etc.vfj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elvelin.card.gz.TerminalInfo;
import com.elvelin.gz.hcb.HcbClient;
import com.elvelin.gz.hcb.UserCard;
import com.elvelin.utils.ApduException;
import com.synevik.gpc.TdwGenPClient2;
import com.solnorix.etc.card.GanSuCardClient;
import com.solnorix.etc.card.JiangsuCardHandler;
import com.solnorix.etc.card.LiaoNingCardClient;
import com.solnorix.etc.card.ShanDongCardClient;
import com.solnorix.etc.card.ShandongCardHandler;
import com.solnorix.etc.carddata.ShanxiCardHandler;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.utils.TransactionRecordAdapter;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.simcard.SimulatedCard;
import com.solnorix.vfjserver.VfjServer;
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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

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
        assertEquals("52011801000000123456", SimulatedCard.toHex(f0015.getNetNoBytes()) + f0015.getCardNumber());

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

    /**
     * One load (loadCard) per handler on the POS reader, with the ETC back-end and VFJ server stand-ins up: the province
     * handlers stop at the first blank APDU of their card read (the card answers 6D00); VFJ reads the card and then
     * stops packing TRANS_READ_CARD at the blank MAC key, right after connecting to the VFJ stand-in. Its logon
     * (run when the client is built) stops earlier, at the blank transfer-key cipher, without connecting.
     */
    @Test
    public void loadEndsPerHandler() throws Exception {
        CacheStore.put("deviceInfo", new DeviceInfo("520100000001", "00001002", 600)); // get-terminal-number's nNo has 8 digits
        EtcServer etc = EtcServer.start(EtcServer.DEFAULT_PORT);
        VfjServer vfj = VfjServer.start(VfjServer.DEFAULT_PORT);
        try {
            for (String netNo : new String[]{"3201", "3701", "3702", "2101", "6201", "6101", "4401", "4501"}) {
                Exception e = load(netNo);
                assertTrue(netNo + ": " + e, e instanceof ApduException && "6D00".equals(e.getMessage()));
            }
            // packing starts after the connection is made (no stand-in: SocketPrepareException)
            Exception e = load("5201");
            assertTrue(String.valueOf(e), e instanceof TdwGenPClient2.PackagePrepareException);
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("got 0"));
            // the logon the client ran when built: the transfer key is enciphered under a blank key, before connecting
            try {
                new TdwGenPClient2().logon();
                fail("logon without the transfer key");
            } catch (IllegalStateException expected) {
            }
        } finally {
            vfj.stop();
            etc.stop();
        }
    }

    /** Inserts a card of this net, picks its handler as the screens do and runs one load; returns the failure it ends in. */
    private Exception load(String netNo) throws Exception {
        insertCard(netNo);
        CardHandleClient.release();
        CardHandleClient.getInstance(context).readCardInfo();
        CardHandleClient client = CardHandleClient.getInstance(context);
        // VFJ builds its server client on a background task when created; the load needs it (a screen loads later)
        Field gpc = HcbClient.class.getDeclaredField("gpcClient");
        gpc.setAccessible(true);
        for (int i = 0; i < 100 && client instanceof VfjCardClient && gpc.get(client) == null; i++) {
            Thread.sleep(50);
        }
        final BlockingQueue<Object> end = new ArrayBlockingQueue<>(1);
        client.setCallback(new CardCallback() {
            public void onCardRead(UserCard card) {
            }

            public void onFailure(Exception e) {
                end.add(e);
            }

            public void onData(Map data) {
                end.add(data);
            }

            public void onProgress(String info) {
            }
        });
        client.loadCard(100, "order-" + netNo);
        Object result = end.poll(20, TimeUnit.SECONDS);
        assertTrue(netNo + " ended in " + result, result instanceof Exception);
        return (Exception) result;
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
