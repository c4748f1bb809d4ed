package com.solnorix.etc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solnorix.etc.TestStatics.inDialogs;
import static com.solnorix.etc.TestStatics.resetTapGuards;
import static com.solnorix.etc.TestStatics.setStatic;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvelin.gz.hcb.CardChannel;
import com.lannovio.android_gvbledevicesdk.SimulatedJinYNewObu;
import com.lannovio.android_gvbledevicesdk.manage.service.BluetoothService;
import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.LockDevicesActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.charge.ChargeActivity;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.utils.CardReadWayHelper;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcobureader.reader.AiSiTeObuReader;
import com.solnorix.etcobureader.reader.ConnectCallback;
import com.solnorix.etcobureader.reader.ObuConnectManager;
import com.solnorix.etcobureader.reader.ObuReader;
import com.solnorix.etcobureader.reader.DeviceModelChecker;
import com.solnorix.etcobureader.reader.JinYiObuReader;
import com.solnorix.etcobureader.reader.JinYNewObuReader;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.simcard.SimulatedCard;
import com.solnorix.vfjserver.VfjServer;
import com.storage.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J4-J8: the card read on the POS and over each OBU, the reader choice, OBU disconnects, a locked card. */
@RunWith(RobolectricTestRunner.class)
public class CardsAndDevicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EtcServer server;
    private VfjServer vfj;

    @Before
    public void setUp() throws Exception {
        server = startEtcServer();
        vfj = VfjServer.start(VfjServer.DEFAULT_PORT);
        // The terminal number the home page fetched.
        CacheStore.put("deviceInfo", new DeviceInfo("520100000001", "520100000002", 600));
        CacheStore.put("last_get_tno_time", new Date().getTime());
        CacheStore.remove("cardNetNumber");
        CacheStore.remove("ObuDevice");
        CardHandleClient.release();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        resetTapGuards();
        CardHandleClient.release();
        vfj.stop();
        server.stop();
        DeviceModelChecker.setForceDisabled(false);
        SimulatedCard.get().reset();
    }

    /**
     * J4: on the POS the page reads the card's 0015 (net number 5201, a Guizhou card) and then reports the read to
     * the VFJ server, whose blank MAC key stops it: the page offers to read again, for every action.
     */
    @Test
    public void posReadEndsAtTheVfjReport() throws Exception {
        ShadowBuild.setModel("SQ27");
        for (String action : new String[]{"Charge", "get_balance", "OpenCard"}) {
            CardHandleClient.release();
            Activity page = read(ReadCardActivity.class, action);
            String dialog = awaitDialog(R.string.re_read);
            assertTrue(dialog, dialog.contains("error msg:(") && dialog.endsWith(app.getString(R.string.re_read) + "|"));
            assertEquals("5201", CacheStore.getString("cardNetNumber"));
            assertFalse(page.isFinishing());
            dismissDialogs();
        }
        // A Jiangsu card: its handler's card commands are blank, the card refuses them.
        insertCard("3201");
        read(ReadCardActivity.class, "Charge");
        assertTrue(awaitDialog(R.string.re_read).contains("6D00"));
        assertEquals("3201", CacheStore.getString("cardNetNumber"));
    }

    /**
     * J5: the Bluetooth page connects the chosen OBU, which becomes the card client's channel, and reads the card
     * through it up to the VFJ report (JinYi, AiSiTe); JuLi finds its OBU but its blank service UUID stops the
     * connect; JinYNew's scan first finds none, then its OBU, which it connects, authenticates and reads through up
     * to the VFJ report; the X990 reader reads once its service is bound.
     */
    @Test
    public void obuReadOverEachTransport() throws Exception {
        Object[][] obus = {{"QianTongObu", JinYiObuReader.class}, {"YueTongObu", AiSiTeObuReader.class}};
        for (Object[] obu : obus) {
            CacheStore.put("ObuDevice", obu[0]);
            read(EtcBluetoothReadCardActivity.class, "Charge");
            assertTrue(awaitDialog(R.string.re_read).contains("error msg:("));
            CardChannel channel = CardHandleClient.getInstance(app).getCardChannel();
            assertEquals(obu[1], channel.getClass());
            dismissDialogs();
            ObuReaderManager.getInstance(app).releaseReader();
        }

        // JuLi: the OBU is found by its name and its GATT connects; the blank service UUID throws where its
        // services are looked up, so the connect ends in its time-out and the page offers to reconnect.
        CacheStore.put("ObuDevice", "SanQinObu");
        read(EtcBluetoothReadCardActivity.class, "Charge");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice juli = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(juli).setName("JULI-01");
        for (int i = 0; i < 2000 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(juli, -40, new byte[0]);
        }
        for (int i = 0; i < 2000 && shadowOf(juli).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(10);
        }
        BluetoothGatt gatt = shadowOf(juli).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        try {
            shadowOf(juli).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            throw new AssertionError("services found");
        } catch (IllegalArgumentException blankUuid) {
            assertTrue(blankUuid.getMessage().contains("Invalid UUID"));
        }
        assertTrue(awaitDialog(R.string.re_connect, 20000).contains(ObuReader.ConnectStatus.NOT_FOUND.getMessage()));
        dismissDialogs();

        // JinYNew: the connect scans for "GV"/"JY" names; none answers, so the scan times out.
        CacheStore.put("ObuDevice", "JinYiYueObu");
        read(EtcBluetoothReadCardActivity.class, "Charge");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(awaitDialog(R.string.re_connect).contains("status:2"));
        dismissDialogs();
        // Then the JY OBU (firmware V5.0.0, which the reader authenticates with its key pair) answers the scan:
        // GATT, the AirSync handshake, device info, authentication, and the card read up to the VFJ report.
        editCard("obu.version=V2.0.1", "obu.version=V5.0.0");
        freshObuReaderManager();
        SimulatedJinYNewObu jy = new SimulatedJinYNewObu();
        CacheStore.remove("cardNetNumber");
        try {
            read(EtcBluetoothReadCardActivity.class, "Charge");
            for (int i = 0; i < 500 && !shadowOf(adapter).getLeScanCallbacks().toString().contains("lannovio"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(jy.getDevice(), -40, new byte[0]);
            }
            assertTrue(awaitDialog(R.string.re_read, 30000).contains("error msg:("));
            assertEquals(JinYNewObuReader.class, CardHandleClient.getInstance(app).getCardChannel().getClass());
            assertEquals("5201", CacheStore.getString("cardNetNumber"));
            dismissDialogs();
        } finally {
            ObuReaderManager.getInstance(app).releaseReader();
            jy.stop();
        }

        // X990: the page binds the terminal's card service, then reads through it; ten reads of the card end alike.
        ShadowBuild.setModel("X990");
        Intent ums = new Intent("com.ums.upos.uservice").setPackage("com.ums.upos.uapi");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ums,
                new ComponentName("com.ums.upos.uapi", "UService"), new Binder());
        for (int i = 0; i < 10; i++) {
            CardHandleClient.release();
            read(ReadCardActivity.class, "Charge");
            assertEquals("error msg:(" + APDUErrorCode.UNKNOWN.getMessage() + ")|" + app.getString(R.string.cancel) + "|"
                    + app.getString(R.string.re_read) + "|", awaitDialog(R.string.re_read));
            dismissDialogs();
        }
        assertEquals("EtcCardReader", CardHandleClient.getInstance(app).getCardChannel().getClass().getSimpleName());
    }

    /** J6: from the POS page to the OBU chooser, the OBU page, back to the POS page, and to the phone's NFC. */
    @Test
    public void switchingBetweenPosObuAndNfc() throws Exception {
        ShadowBuild.setModel("SQ27");
        Activity pos = Robolectric.buildActivity(ReadCardActivity.class, new Intent("Charge")).setup().get();
        resetTapGuards();
        pos.findViewById(R.id.btn_switch_blue).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseObuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Charge", next.getAction());
        assertTrue(pos.isFinishing());

        Activity chooser = Robolectric.buildActivity(ChooseObuActivity.class, next).setup().get();
        chooser.findViewById(R.id.ll_ai_te_si).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(EtcBluetoothReadCardActivity.class.getName(), next.getComponent().getClassName());

        Activity obu = Robolectric.buildActivity(EtcBluetoothReadCardActivity.class, next).setup().get();
        assertTrue(CardReadWayHelper.isObuReadWay());
        resetTapGuards();
        obu.findViewById(R.id.btn_switch_pos).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Charge", next.getAction());

        obu = Robolectric.buildActivity(EtcBluetoothReadCardActivity.class, next).setup().get();
        obu.findViewById(R.id.tv_change_nfc_reader).performClick();
        assertFalse(CardReadWayHelper.isObuReadWay());
        assertTrue(obu.isFinishing());
    }

    /** J7: on the charging page a lost OBU brings up the reconnect dialog; reconnect connects the OBU again. */
    @Test
    public void obuDisconnectOnTheChargingPageReconnects() throws Exception {
        // The JinYi OBU is connected and the card read through it (the reading page's report to the VFJ server
        // stops at its blank key, so the card is read here the same way without the report).
        CacheStore.put("ObuDevice", "QianTongObu");
        CardReadWayHelper.useObuReadWay();
        ObuReaderManager.getInstance(app).configureReader(1);
        final CountDownLatch connected = new CountDownLatch(1);
        ObuReaderManager.getInstance(app).connectReader(new ConnectCallback() {
            public void onConnecting() { }
            public void onConnectFailed(ObuReader.ConnectStatus status) { }
            public void onConnected() { connected.countDown(); }
        });
        assertTrue(connected.await(20, TimeUnit.SECONDS));
        CardHandleClient.getInstance(app).readCardInfo();
        CacheStore.put("UserCard", CardHandleClient.getInstance(app).readUserCard());
        Activity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent(app, ChargeActivity.class)).setup().get();
        resetTapGuards();
        app.sendBroadcast(new Intent("com.solnorix.etc.action.OUB_DISCONNECT"));
        awaitDialog(R.string.re_connect);
        ArrayList<View> reconnect = inDialogs(app.getString(R.string.re_connect));
        reconnect.get(reconnect.size() - 1).performClick();
        for (int i = 0; i < 2000 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(ObuReaderManager.getInstance(app).isReaderConnected());
        assertFalse(charge.isFinishing());
    }

    /**
     * J8: a locked card (9303) on the POS page: the lock dialog's button locks the terminal on the server
     * (/mobile/lock-device); while the server is away the lock page offers to retry, which then locks it.
     */
    @Test
    public void lockedCardLocksTheTerminal() throws Exception {
        ShadowBuild.setModel("SQ27");
        SimulatedCard.get().setLocked(true);
        Activity page = read(ReadCardActivity.class, "Charge");
        assertTrue(awaitDialog(R.string.re_read).startsWith(app.getString(R.string.card_lock)));
        // The server is away: its port takes connections and closes them unanswered.
        server.stop();
        final ServerSocket away = new ServerSocket(EtcServer.DEFAULT_PORT, 50,
                InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    away.accept().close();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        inDialogs(app.getString(R.string.cancel)).get(0).performClick();
        Intent next = awaitStarted(page);
        assertEquals(LockDevicesActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(LockDevicesActivity.class, next).setup().get();
        TextView result = lock.findViewById(R.id.tv_upload_exception_result);
        assertEquals(app.getString(R.string.locked_devices_fail), result.getText().toString());
        assertEquals(app.getString(R.string.server_tel, app.getString(R.string.server_tel_num)),
                ((TextView) lock.findViewById(R.id.tv_server_hint)).getText().toString());

        away.close();
        server = startEtcServer();
        TextView retry = lock.findViewById(R.id.btn_exit_app);
        assertEquals(app.getString(R.string.apply_lock), retry.getText().toString());
        retry.performClick();
        for (int i = 0; i < 2000 && !app.getString(R.string.exit_app).contentEquals(retry.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.locked_devices_suc), result.getText().toString());
        assertEquals(app.getString(R.string.exit_app), retry.getText().toString());
    }

    /** The port is fixed and other test runs on this machine may hold it for a while. */
    private static EtcServer startEtcServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return EtcServer.start(EtcServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * The reader managers are process-wide and their SDKs keep the Bluetooth adapter of the test that first made
     * them; Robolectric gives each test a new adapter, so a test that scans starts from fresh managers.
     */
    private static void freshObuReaderManager() throws Exception {
        setStatic(ObuReaderManager.class, "instance", null);
        setStatic(ObuConnectManager.class, "instance", null);
    }

    /** Opens a reader page with the action the previous page passes and taps its read button. */
    private Activity read(Class<? extends Activity> page, String action) throws Exception {
        Activity activity = Robolectric.buildActivity(page, new Intent(app, page).setAction(action)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        resetTapGuards();
        activity.findViewById(R.id.btn_conform_read).performClick();
        return activity;
    }

    private static void insertCard(String netNo) throws Exception {
        editCard("B9F3D6DD00000000164052011801", "B9F3D6DD0000000016" + "40" + netNo + "1801");
    }

    private static void editCard(String from, String to) throws Exception {
        String props = new String(SimulatedCard.class.getResourceAsStream("card.properties").readAllBytes(),
                StandardCharsets.ISO_8859_1);
        SimulatedCard.get().load(new ByteArrayInputStream(props.replace(from, to).getBytes(StandardCharsets.ISO_8859_1)));
    }

    private Intent awaitStarted(Activity page) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no page started from " + page);
    }

    private String awaitDialog(int button) throws InterruptedException {
        return awaitDialog(button, 10000);
    }

    /** Idles the main looper until a dialog with this text shows; returns the texts of that dialog. */
    private String awaitDialog(int button, int millis) throws InterruptedException {
        String text = app.getString(button);
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ArrayList<View> views = inDialogs(text);
            if (!views.isEmpty()) {
                StringBuilder texts = new StringBuilder();
                collect(views.get(0).getRootView(), texts);
                return texts.toString();
            }
            Thread.sleep(10);
        }
        StringBuilder shown = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.append(dialog.isShowing()).append(':');
            collect(dialog.getWindow().getDecorView(), shown);
            shown.append('\n');
        }
        throw new AssertionError("no dialog with " + text + "; dialogs: " + shown);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
