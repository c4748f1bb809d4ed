package com.solnorix.etc.guangdong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.solnorix.etc.TestStatics.inDialogs;
import static com.solnorix.etc.TestStatics.resetTapGuards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvelin.gz.hcb.UserCard;
import com.lannovio.android_gvbledevicesdk.manage.api.DeviceManager;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo2;
import com.lannovio.android_gvbledevicesdk.manage.bean.DeviceInfo3;
import com.lannovio.android_gvbledevicesdk.manage.bean.ResultInfo;
import com.obu.api.ObuDevice;
import com.obu.ble.BleObuService;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.charge.ChargeActivity;
import com.solnorix.etc.guangxi.GuangxiCardHandler;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etc.vfj.CardCallback;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etc.widget.Guangxi98CardDialog;
import com.solnorix.etcobureader.reader.JinYNewObuReader;
import com.solnorix.etcobureader.reader.JinYiObuReader;
import com.solnorix.etcobureader.reader.PiccReader;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.simcard.SimulatedCard;
import com.storage.cache.CacheStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** J22 Guangdong issue and load on the OBUs the pages set, J23 Guangxi 98 card and level change from the reader page. */
@RunWith(RobolectricTestRunner.class)
public class ProvinceJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private EtcServer server;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("SQ27");
        CardHandleClient.release();
        CacheStore.put("deviceInfo", new DeviceInfo("450100000001", "450100000002", 600));
        CacheStore.put("last_get_tno_time", System.currentTimeMillis());
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
        CardHandleClient.release();
        CacheStore.remove("cardNetNumber");
        SimulatedCard.get().reset();
    }

    /** The gvble OBU for Guangdong card issue (JinYNew, connect type 4), at the SDK's DeviceManager. */
    static class OpeningObu extends DeviceManager {
        final List<String[]> keysWritten = new ArrayList<>();

        @Override
        public DeviceInfo2 getDeviceInfo() {
            DeviceInfo2 info = new DeviceInfo2();
            info.serialNo = "GD44010000000001";
            info.version = "V4.0.0";
            return info;
        }

        @Override
        public int readDeviceInfo(DeviceInfo3 info) {
            return 0;
        }

        @Override
        public ResultInfo authStep1(String time, String[] out) {
            // 10 header, 16 SE serial, 32 device random, 2 algorithm id
            out[0] = "0000000000" + "1122334455667788" + "0123456789ABCDEF0123456789ABCDEF" + "01" + "00000000";
            return result(0);
        }

        @Override
        public ResultInfo authStep2(String workKey, String workKeyMac, String macKey, String macKeyMac, String serverRandom, String signData) {
            keysWritten.add(new String[]{workKey, workKeyMac, macKey, macKeyMac, serverRandom, signData});
            return result(0);
        }

        @Override
        public ResultInfo sendCosCommand(int level, int model, String[] send, int n, String[] recv) {
            return result(-1);
        }

        private static ResultInfo result(int code) {
            ResultInfo r = new ResultInfo();
            r.setCode(code);
            return r;
        }
    }

    private <T> T reader(Class<T> type, Class<?> device, Object obu) throws Exception {
        Constructor<T> c = type.getDeclaredConstructor(Context.class, device);
        c.setAccessible(true);
        return c.newInstance(app, obu);
    }

    private static BlockingQueue<Object> ends(CardHandleClient client) {
        final BlockingQueue<Object> ends = new ArrayBlockingQueue<>(4);
        client.setCallback(new CardCallback() {
            public void onCardRead(UserCard card) {
                ends.add(card);
            }

            public void onFailure(Exception e) {
                ends.add(e);
            }

            public void onData(Map data) {
                ends.add(data);
            }

            public void onProgress(String info) {
                ends.add(info);
            }
        });
        return ends;
    }

    /**
     * J22: the handler's card-read commands are blank and both OBU readers send nothing for a blank command, so issue
     * and load end at the read. Past it (reached here directly), the issue's OBU/server exchange runs, and the load's
     * device authentication stays in force.
     */
    @Test
    public void guangdongIssueAndLoadOnTheirObus() throws Exception {
        OpeningObu obu = new OpeningObu();
        GuangdongCardHandler issuer = new GuangdongCardHandler(app, reader(JinYNewObuReader.class, DeviceManager.class, obu));
        BlockingQueue<Object> end = ends(issuer);
        OpenCardInfo info = new OpenCardInfo();
        info.motorCard = "粤A12345";
        info.color = 1;
        info.capacity = "5";
        info.accountName = "张三";
        info.credentialNo = "440101199001011234";
        issuer.issueCard(info);
        Object issued = end.poll(20, TimeUnit.SECONDS);
        assertTrue(String.valueOf(issued), String.valueOf(issued).contains("0015文件长度不足"));

        // token (device random to the server) -> the server's keys into the OBU -> cipher until no next order
        Field net = GuangdongCardHandler.class.getDeclaredField("cardNetNo");
        net.setAccessible(true);
        net.set(issuer, "4401");
        Method open = GuangdongCardHandler.class.getDeclaredMethod("openCard", OpenCardInfo.class, String.class, String.class, String.class);
        open.setAccessible(true);
        open.invoke(issuer, info, "44011801000000123456", "00", "");
        assertEquals(1, obu.keysWritten.size());
        assertEquals(16, obu.keysWritten.get(0)[4].length());
        // the card is open now: the token answers check0314, and the opened query confirms it without new keys
        open.invoke(issuer, info, "44011801000000123456", "00", "");
        assertEquals(1, obu.keysWritten.size());

        // load on the type-1 OBU (JinYi, "充值宝" serial 4402...)
        insertCard("4401", "4402000000000001");
        BleObuService ble = new BleObuService(app);
        ble.connect();
        GuangdongCardHandler loader = new GuangdongCardHandler(app, reader(JinYiObuReader.class, ObuDevice.class, ble));
        end = ends(loader);
        loader.loadCard(100, "order-4401");
        Object loaded = end.poll(20, TimeUnit.SECONDS);
        assertTrue(String.valueOf(loaded), loaded instanceof IllegalArgumentException
                && ((Exception) loaded).getMessage().contains("0015文件长度不足: 0"));
        // C0 on the OBU, gdetc-step1, then C1 cannot verify the server certificate (no issuer key): refused
        Method auth = GuangdongCardHandler.class.getDeclaredMethod("authDevice");
        auth.setAccessible(true);
        try {
            auth.invoke(loader);
            fail("authenticated without the issuer key");
        } catch (InvocationTargetException e) {
            assertEquals("00", e.getCause().getMessage());
        }
        // a recharge bill (limit 51) on the POS reader, which is no "充值宝", is refused, not passed on as loaded
        Method recharge = GuangdongCardHandler.class.getDeclaredMethod("doRecharge", String.class, String.class);
        recharge.setAccessible(true);
        try {
            recharge.invoke(new GuangdongCardHandler(app, new PiccReader()), "bill-4401", "order-4401");
            fail("recharged without device authentication");
        } catch (InvocationTargetException e) {
            assertEquals("充值宝认证未通过", e.getCause().getMessage());
        }
    }

    /** The POS reader; its blank commands (the handler's card read) are answered from a script, the rest by the card. */
    static class ScriptedPicc extends PiccReader {
        final Deque<byte[]> blanks = new ArrayDeque<>();

        @Override
        public byte[] transmitHex(String hex) throws Exception {
            if (hex == null || hex.isEmpty()) {
                return blanks.isEmpty() ? super.transmitHex(hex) : blanks.poll();
            }
            return super.transmitHex(hex);
        }

        /** The six blank commands of GuangxiCardHandler.readUserCard: select, 0019, version, 0015, record, balance. */
        void scriptRead() throws Exception {
            super.transmitHex("00A40000021001");
            byte[] f0015 = super.transmitHex("00B095002B");
            for (byte[] b : new byte[][]{new byte[0], new byte[43], new byte[0], f0015, new byte[0], {0, 0, 0x27, 0x10}}) {
                blanks.add(b);
            }
        }
    }

    /**
     * J23 from the reader page (action GUANGXI_98, as the host opens it): the read card's number goes to the 98-card
     * dialog, which offers recharge with no first charge, and activation after a first charge of 5000; activation
     * asks for the level change and stops at the blank write APDUs, which the card answers 6D00.
     */
    @Test
    public void guangxi98CardOffersRechargeThenActivation() throws Exception {
        insertCard("4501", null);
        String cardNo = "45011801000000123456";
        ScriptedPicc picc = new ScriptedPicc();

        Activity page = readPage(picc);
        Guangxi98CardDialog dialog = await98Dialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_98_recharge).getVisibility());
        picc.scriptRead();
        dialog.findViewById(R.id.btn_98_recharge).performClick();
        Intent charge = null;
        for (int i = 0; i < 2000 && charge == null; i++) {
            idle();
            charge = shadowOf(page).getNextStartedActivity();
        }
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertTrue(charge.getBooleanExtra("IS_98_GUANGXI_FIRST", false));

        // a first charge of 5000 makes the card wait for activation
        String orderNo = call("/mobile/pay-first-check-deposit?cardNo=" + cardNo + "&price=5000").getString("orderNo");
        call("/mobile/apply-write-pay-first?orderNo=" + orderNo);
        call("/mobile/deposit-success?result=1&orderNo=" + orderNo);
        readPage(picc);
        dialog = await98Dialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_98_recharge).getVisibility());
        picc.scriptRead();
        dialog.findViewById(R.id.btn_98_active).performClick();
        String error = app.getString(R.string.active_error);
        boolean shown = false;
        for (int i = 0; i < 2000 && !shown; i++) {
            idle();
            shown = !inDialogs(error + "6D00").isEmpty();
        }
        assertTrue("activation error", shown);
        // gx-change-level recorded the request, so the server now allows the change
        assertEquals("2", call("/mobile/gx-can-change-level?cardNo=" + cardNo).getString("status"));
    }

    /** Opens the POS reader page for the 98 card with the Guangxi handler on the scripted reader, and reads. */
    @SuppressWarnings("unchecked")
    private Activity readPage(ScriptedPicc picc) throws Exception {
        CacheStore.put("cardNetNumber", "4501");
        Field clients = CardHandleClient.class.getDeclaredField("clients");
        clients.setAccessible(true);
        ((Map<String, CardHandleClient>) clients.get(null)).put("4501", new GuangxiCardHandler(app, picc));
        resetTapGuards();
        Activity page = Robolectric.buildActivity(ReadCardActivity.class, new Intent("GUANGXI_98")).setup().get();
        picc.scriptRead();
        idle();
        page.findViewById(R.id.btn_conform_read).performClick();
        return page;
    }

    private static Guangxi98CardDialog await98Dialog() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof Guangxi98CardDialog && d.isShowing()) {
                return (Guangxi98CardDialog) d;
            }
        }
        throw new AssertionError("98-card dialog not shown");
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
    }

    private JSONObject call(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + pathAndQuery).openStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject reply = new JSONObject(s.next());
            assertEquals(reply.toString(), 0, reply.getInt("status"));
            return reply.optJSONObject("data");
        }
    }

    /** Loads the simulated card with this net number (and OBU serial, if given). */
    private static void insertCard(String netNo, String obuSerial) throws Exception {
        String props;
        try (InputStream in = SimulatedCard.class.getResourceAsStream("card.properties");
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            props = s.next();
        }
        props = props.replace("B9F3D6DD00000000164052011801", "B9F3D6DD0000000016" + "40" + netNo + "1801");
        if (obuSerial != null) {
            props = props.replace("obu.serial=5201000000000001", "obu.serial=" + obuSerial);
        }
        SimulatedCard.get().load(new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
