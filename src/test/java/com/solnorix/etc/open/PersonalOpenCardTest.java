package com.solnorix.etc.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;
import static com.solnorix.etc.TestStatics.pointHostsAt;
import static com.solnorix.etc.TestStatics.restoreHosts;
import static com.solnorix.etc.TestStatics.resetTapGuards;
import static com.solnorix.etc.TestStatics.setStatic;
import static com.solnorix.etc.TestStatics.typeCode;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import com.solnorix.ucrop.UCropCustomActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.OutputStream;
import android.os.StrictMode;
import javax.imageio.ImageIO;
import android.app.Dialog;
import android.device.d;
import android.view.ViewGroup;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etc.guangdong.GuangdongCardHandler;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.simcard.SimulatedCard;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.OpenCardTypeActivity;
import com.solnorix.etc.activity.common.SelectorActivity;
import com.solnorix.etc.activity.plate_number.ChoosePlateNumberActivity;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.etc.model.OpenCardModel;
import com.solnorix.etc.track.TrackTimer;
import com.solnorix.etc.model.entities.CheckOpenCardInfo;
import com.solnorix.etc.model.entities.OpenCardInfo;
import com.solnorix.etcserver.EtcServer;
import com.storage.cache.CacheStore;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Personal open-card screens, each started as its route or the screen before opens it, on the ETC back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalOpenCardTest {

    private EtcServer server;
    private PausedExecutorService parser;
    private Object[] savedHosts;

    @Before
    public void setUp() throws Exception {
        LogUtils.setContext(RuntimeEnvironment.getApplication());
        server = EtcServer.start(0);
        savedHosts = pointHostsAt(server.getPort());
        parser = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(parser);
        resetTapGuards();  // the 10 s submit and 2 s double-tap guards are process-wide
    }

    @After
    public void tearDown() throws Exception {
        restoreHosts(savedHosts);
        StrictMode.disableDeathOnFileUriExposure();
        setStatic(TrackTimer.class, "fillInStartTime", 0L);  // the pages mark these process-wide timers
        setStatic(TrackTimer.class, "openCardStartTime", 0L);
        server.stop();
        CardHandleClient.release();
        SimulatedCard.get().reset();
        CacheStore.remove("UserCard");
        CacheStore.remove("cardNetNumber");
        CacheStore.remove("CardNumber");
        CacheStore.remove("chooseNetNumber");
    }

    /** Lets the task's HTTP call, its parsing and the main-thread callbacks run until the condition holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            parser.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String post(String path, String... kv) throws Exception {
        return server.post(path, kv);
    }

    /** J13: the personal entry asks which nets may open, the province pick leads to the plate check, which passes the plate on. */
    @Test
    public void provinceChoiceLeadsThroughThePlateCheckToTheSmsStep() throws Exception {
        Activity main = Robolectric.buildActivity(OpenCardMainPageActivity.class, route("pl_etc_open_card")).setup().get();
        main.findViewById(R.id.rl_person_open_card).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent types = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenCardTypeActivity.class.getName(), types.getComponent().getClassName());
        assertEquals("4501", types.getStringArrayListExtra("open_list").get(1));

        Activity typePage = Robolectric.buildActivity(OpenCardTypeActivity.class, types).setup().get();
        RecyclerView grid = typePage.findViewById(R.id.rv_open_card);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();  // entry 0 is the header, then the server's nets
        Intent plateIntent = shadowOf(typePage).getNextStartedActivity();
        assertEquals(CheckPlateNumberActivity.class.getName(), plateIntent.getComponent().getClassName());

        Activity plate = Robolectric.buildActivity(CheckPlateNumberActivity.class, plateIntent).setup().get();
        ((TextView) plate.findViewById(R.id.et_plate_number)).setText("桂A12345");
        ((TextView) plate.findViewById(R.id.tv_vehicle_plate_color)).setText(OpenCardInfo.Color.Yellow.displayText);
        ((TextView) plate.findViewById(R.id.et_phone)).setText("1380000000");
        plate.findViewById(R.id.btn_submit).performClick();  // a bad phone is refused locally ...
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(plate.getString(R.string.mobile_error), ShadowToast.getTextOfLatestToast());
        ((TextView) plate.findViewById(R.id.et_phone)).setText("13800000001");
        plate.findViewById(R.id.btn_submit).performClick();  // ... and, inside the 10 s that tap began, the fixed one too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(plate.getString(R.string.retry_10_min_later), ShadowToast.getTextOfLatestToast());
        resetTapGuards();  // 10 s on, it goes out
        plate.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(plate).peekNextStartedActivity() != null);
        Intent sms = shadowOf(plate).getNextStartedActivity();
        assertEquals(VerifyPhoneNewActivity.class.getName(), sms.getComponent().getClassName());
        OpenCardInfo info = (OpenCardInfo) sms.getSerializableExtra("openCardInfo");
        assertEquals("桂A12345", info.getMotorCard());
        assertEquals(OpenCardInfo.Color.Yellow.colorInt, info.getColor());
        assertEquals("4501", info.getCardNetNo());
    }

    /** J13 plate keypad: regions first, then letters and digits; the full-length plate is handed back. */
    @Test
    public void plateKeypadHandsBackTheTypedPlate() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChoosePlateNumberActivity.class).putExtra("max_length", 7);
        Activity keypad = Robolectric.buildActivity(ChoosePlateNumberActivity.class, start).setup().get();
        GridView grid = keypad.findViewById(R.id.gridview);
        String typed = "";
        for (String key : new String[]{"桂", "A", "1", "2", "3", "4", "5"}) {
            int at = -1;
            for (int i = 0; i < grid.getAdapter().getCount() && at < 0; i++) {
                at = key.equals(grid.getAdapter().getItem(i)) ? i : -1;
            }
            assertTrue(key + " after " + typed, at >= 0);
            grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
            typed += key;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        assertEquals("桂A12345", shadowOf(keypad).getResultIntent().getStringExtra("plate_number_extra"));
    }

    /** J14: on the page the plate check opens, the SMS code asked for and typed into the code box opens the document upload; a wrong one does not. */
    @Test
    public void smsCodeVerifiesThePhoneBeforeTheUpload() throws Exception {
        CacheStore.put("chooseNetNumber", "6201");  // the net picked on the page before the plate check
        Activity plate = Robolectric.buildActivity(CheckPlateNumberActivity.class).setup().get();
        ((TextView) plate.findViewById(R.id.et_plate_number)).setText("甘A7K9M2");
        ((TextView) plate.findViewById(R.id.tv_vehicle_plate_color)).setText(OpenCardInfo.Color.Yellow.displayText);
        ((TextView) plate.findViewById(R.id.et_phone)).setText("15209318846");
        plate.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(plate).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(VerifyPhoneNewActivity.class, shadowOf(plate).getNextStartedActivity()).setup().get();
        View resend = page.findViewById(R.id.btn_resend);
        EditText box = page.findViewById(R.id.verify_code_edit);
        assertTrue(resend.isShown() && box.isShown() && page.findViewById(R.id.btn_voice_code).isShown());
        resend.performClick();
        await(() -> server.smsCode("15209318846") != null);
        String code = server.smsCode("15209318846");

        typeCode(page, code.equals("0000") ? "1111" : "0000");
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());

        typeCode(page, code);
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent upload = shadowOf(page).getNextStartedActivity();
        assertEquals(OpenCardUploadPicActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(code, ((OpenCardInfo) upload.getSerializableExtra("openCardInfo")).getVerifyCode());
    }

    /**
     * J14: each document comes from the album or the camera (the system screens answer as they would), is compressed
     * and cropped, and the four are sent in one chain to the server's OCR, whose picture URLs (and, with nothing
     * recognised, the default nation) go on to the user info page.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesAreCroppedUploadedThroughOcrAndOpenTheUserInfo() throws Exception {
        StrictMode.enableDeathOnFileUriExposure();  // as the platform does for a target SDK of 24 or more
        CacheStore.put("chooseNetNumber", "4501");
        OpenCardInfo info = new OpenCardInfo();
        info.setMotorCard("桂A12345");
        info.setColor(OpenCardInfo.Color.Yellow.colorInt);
        info.setPhone("13800000001");
        info.setCardNetNo("4501");
        info.setVerifyCode("1234");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), OpenCardUploadPicActivity.class)
                .putExtra("openCardInfo", info).putExtra("isHaveCenterInfo", false);
        Activity page = Robolectric.buildActivity(OpenCardUploadPicActivity.class, start).setup().get();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        choosePicture(page, R.id.ll_id_card_positive, R.id.btn_take_photo, photo);
        choosePicture(page, R.id.ll_id_card_back, R.id.btn_browse, photo);
        ImageView back = page.findViewById(R.id.iv_please_choose_id_card_b);
        await(() -> back.getDrawable() instanceof BitmapDrawable);  // the album's picture shows in its slot
        assertEquals(64, ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth());
        choosePicture(page, R.id.ll_travel_license, R.id.btn_browse, photo);
        choosePicture(page, R.id.ll_driver_license_pic, R.id.btn_browse, photo);
        page.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(OpenCardUserInfoActivity.class.getName(), next.getComponent().getClassName());
        OpenCardInfo sent = (OpenCardInfo) next.getSerializableExtra("openCardInfo");
        String images = "http://127.0.0.1:" + server.getPort() + "/images/";
        for (String url : new String[]{sent.getPicIdCardF(), sent.getPicIdCardB(), sent.getPicTravelLicense(), sent.driverLicenseUrl}) {
            assertTrue(url, url.startsWith(images));
        }
        assertEquals(page.getString(R.string.han), sent.getNation());
    }

    /** Taps the slot, picks the source in the dialog, answers the camera/album screen, then runs the crop screen. */
    private void choosePicture(Activity page, int slot, int source, File photo) throws Exception {
        page.findViewById(slot).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        ShadowActivity.IntentForResult system = shadowOf(page).getNextStartedActivityForResult();
        if (source == R.id.btn_take_photo) {  // the camera writes where it is told
            Uri out = system.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream file = page.getContentResolver().openOutputStream(out)) {
                Files.copy(photo.toPath(), file);
            }
            shadowOf(page).receiveResult(system.intent, Activity.RESULT_OK, null);
        } else {
            shadowOf(page).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);  // compressed, on to the crop screen
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(UCropCustomActivity.class, crop.intent).setup().get();
        shadowOf(page).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(page).clearNextStartedActivities();
    }

    /**
     * J15: the holder's nation comes from the selector; the form, past the server's ID-card limit check, opens the
     * vehicle page, which offers the bundled vehicle types; a matching compare opens the card write with the record
     * id, also on the model's copy the reader hands back.
     */
    @Test
    public void userAndVehicleInfoCompareOpensTheCardWriteWithTheRecordId() throws Exception {
        OpenCardInfo info = new OpenCardInfo();
        info.setMotorCard("桂A12345");
        info.setColor(OpenCardInfo.Color.Yellow.colorInt);
        info.setPhone("13800000001");
        info.setCardNetNo("4501");
        info.setPicIdCardF("http://127.0.0.1/f.jpg");
        info.setPicIdCardB("http://127.0.0.1/b.jpg");
        info.setPicTravelLicense("http://127.0.0.1/t.jpg");
        info.driverLicenseUrl = "http://127.0.0.1/d.jpg";
        Intent form = new Intent(RuntimeEnvironment.getApplication(), OpenCardUserInfoActivity.class)
                .putExtra("openCardInfo", info).putExtra("isOldEditInfo", false);
        Activity user = Robolectric.buildActivity(OpenCardUserInfoActivity.class, form).setup().get();
        ((TextView) user.findViewById(R.id.et_username)).setText("李四");
        ((TextView) user.findViewById(R.id.et_certificates_num)).setText("110101199003074514");
        ((TextView) user.findViewById(R.id.et_contact_address)).setText("南宁市青秀区1号");
        user.findViewById(R.id.tv_nationality).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(user).getNextStartedActivityForResult();
        Activity selector = Robolectric.buildActivity(SelectorActivity.class, choose.intent).setup().get();
        ListView nations = selector.findViewById(R.id.lv_data);
        nations.performItemClick(null, 2, 2);
        shadowOf(user).receiveResult(choose.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        shadowOf(user).clearNextStartedActivities();
        user.findViewById(R.id.btn_next).performClick();
        await(() -> shadowOf(user).peekNextStartedActivity() != null);
        Intent vehicle = shadowOf(user).getNextStartedActivity();
        assertEquals(OpenCardVehicleInfoActivity.class.getName(), vehicle.getComponent().getClassName());
        assertEquals("回族", ((OpenCardInfo) vehicle.getSerializableExtra("openCardInfo")).getNation());

        Activity page = Robolectric.buildActivity(OpenCardVehicleInfoActivity.class, vehicle).setup().get();
        assertEquals("普通货车", ((TextView) page.findViewById(R.id.tv_car_models_value)).getText().toString());
        String[][] fields = {{"et_engine", "EN123456"}, {"et_identify", "LFV2A21K8A4123456"}, {"et_vehicle_brand", "解放"},
                {"et_capacity", "1500"}, {"et_car_master_people", "李四"}, {"et_car_type_vehicle_license", "重型厢式货车"},
                {"et_nuclear_carrier_vehicle_license", "2"}, {"et_total_value", "18000"}, {"et_servicing_value", "8000"},
                {"et_axle_value", "2"}, {"et_wheels_value", "6"}, {"et_car_length_value", "8000"},
                {"et_car_width_value", "2500"}, {"et_car_height_value", "3500"}};
        for (String[] f : fields) {
            ((TextView) page.findViewById(page.getResources().getIdentifier(f[0], "id", page.getPackageName()))).setText(f[1]);
        }
        page.findViewById(R.id.btn_next).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent write = shadowOf(page).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), write.getComponent().getClassName());
        String recordId = ((OpenCardInfo) write.getSerializableExtra("openCardInfo")).openCardInfoId;
        assertNotNull(recordId);
        OpenCardInfo saved = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        assertEquals(recordId, saved.openCardInfoId);
        assertTrue(saved.isNewProcess);
    }

    /** J18: a Su Tong card the server has no open record for goes to the plate check in yun-zheng mode on the Jiangsu net. */
    @Test
    public void suTongCardWithoutRecordGoesToTheYunZhengPlateCheck() throws Exception {
        OpenCardInfo card = new OpenCardInfo();
        card.setCardNo("32011234221012345678");
        card.setAccountName("赵六");
        card.setMotorCard("苏A12345");
        card.setColor(OpenCardInfo.Color.Blue.colorInt);
        card.setPhone("13800000003");
        OpenCardModel.getInstance(OpenCardModel.class).saveOpenCardInfo(card);
        Activity page = Robolectric.buildActivity(CheckYunZhengCardActivity.class).setup().get();
        assertEquals("32011234221012345678", ((TextView) page.findViewById(R.id.tv_etc_card_no)).getText().toString());
        page.findViewById(R.id.btn_submit).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent plate = shadowOf(page).getNextStartedActivity();
        assertEquals(CheckPlateNumberActivity.class.getName(), plate.getComponent().getClassName());
        assertTrue(plate.getBooleanExtra("yunzhen", false));
        assertEquals("3201", CacheStore.getString("chooseNetNumber"));
    }

    /** J16: when the phone is not the owner's, the card is read only after the owner has answered the reply SMS. */
    @Test
    public void cardIsReadOnlyAfterTheOwnersReplySms() throws Exception {
        Activity page = Robolectric.buildActivity(VerifyPhoneActivity.class, resumeFromHistory("桂A12345", "4501")).setup().get();
        View replied = page.findViewById(R.id.btn_check_replay);
        View resend = page.findViewById(R.id.btn_re_send_sms);
        assertTrue(replied.isShown() && resend.isShown());

        replied.performClick();
        await(() -> page.getString(R.string.sms_sure_not_replay).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());

        resend.performClick();
        replied.performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(ChooseObuActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("PERSON_OPEN_CARD", reader.getAction());
    }

    /**
     * J16: on the POS reader the confirmed write opens the reader, whose read of the simulated (Guizhou, VFJ) card stops
     * at its report to the VFJ server (blank keys) in the re-read dialog. Given the card as a passing read would hand it
     * back, the page's server open check passes and its own read for the write stops the same way: nothing is recorded.
     * The success page, opened with what the write passes on, shows the server's open record and prints it.
     */
    @Test
    public void cardWriteEndsAtTheBlankVfjKeyAndTheSuccessPagePrintsTheRecord() throws Exception {
        ShadowBuild.setModel("i9000S");
        Activity page = Robolectric.buildActivity(VerifyPhoneActivity.class, resumeFromHistory("贵A12345", "5201")).setup().get();
        OpenCardInfo info = (OpenCardInfo) field(page, "openCardInfo");
        View write = page.findViewById(R.id.btn_done);
        await(() -> write.isEnabled());  // the plate/phone pre-check passed
        assertTrue(write.isShown());
        write.performClick();
        ShadowActivity.IntentForResult read = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ReadCardActivity.class.getName(), read.intent.getComponent().getClassName());
        assertEquals("PERSON_OPEN_CARD", read.intent.getAction());

        Activity reader = Robolectric.buildActivity(ReadCardActivity.class, read.intent).setup().get();
        reader.findViewById(R.id.btn_conform_read).performClick();
        await(() -> reRead(reader) != null);
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(shadowOf(reader).getResultIntent());
        // once a read passes (no report), the reader caches the card and hands back the model's copy with its number
        CardHandleClient client = CardHandleClient.getInstance(RuntimeEnvironment.getApplication());
        client.readCardInfo();
        CacheStore.put("UserCard", CardHandleClient.getInstance(RuntimeEnvironment.getApplication()).readUserCard());
        OpenCardInfo card = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        assertEquals(info.openCardInfoId, card.openCardInfoId);
        card.setCardNo("52011801000000123456");
        shadowOf(page).receiveResult(read.intent, Activity.RESULT_OK, new Intent().putExtra("card_info", card));
        await(() -> reRead(page) != null);
        assertTrue((Boolean) field(page, "verifyPassed"));  // the server's open check passed; the write's own read stopped
        assertTrue(post("/mobile/query-open-record", "cardNo", "52011801000000123456").contains("20010003"));  // no open record

        post("/mobile/apply-person-open-card", "cardNo", "52011801000000123456", "motorCard", "贵A12345", "color", "1",
                "accountName", "李四", "userName", "etc001", "openApp", "测试网点");
        Intent succeed = new Intent(RuntimeEnvironment.getApplication(), OpenCardSucceedActivity.class)
                .putExtra("owner", "李四").putExtra("licenseNo", "贵A12345").putExtra("card_info", card);
        Activity done = Robolectric.buildActivity(OpenCardSucceedActivity.class, succeed).setup().get();
        TextView balance = done.findViewById(R.id.tv_balance);
        assertTrue(balance.isShown());
        assertEquals("100.00", balance.getText().toString());  // the card the reader cached
        await(() -> field(done, "receiptData") != null);
        d.getPrintedPages().clear();
        View print = done.findViewById(R.id.btn_print);
        assertTrue(print.isShown());
        print.performClick();
        await(() -> !d.getPrintedPages().isEmpty());
        assertTrue(d.getPrintedPages().get(0).toString(), d.getPrintedPages().get(0).contains("车 牌 号：贵A12345"));
    }

    /** Files the plate's application (new process, passed), and taps the shown 继续办理 of its history row. */
    private Intent resumeFromHistory(String plate, String net) throws Exception {
        post("/mobile/submit-material", "vanNumber", plate, "vanPlateColor", "1", "phone", "13800000001", "carMaster", "李四",
                "credentialType", "1", "credentialNo", "110101199003074514", "cardName", net, "remark", "{\"isNewProcess\":true}");
        Activity history = Robolectric.buildActivity(OpenCardCheckHistoryActivity.class, route("pl_etc_open_card_record")).setup().get();
        ListView list = history.findViewById(R.id.lv_check_history);
        await(() -> list.getAdapter() != null && countRows(list) == 1 && list.findViewById(R.id.btn_finish_add) != null);
        View resume = list.findViewById(R.id.btn_finish_add);
        assertTrue(resume.isShown());
        resume.performClick();
        return shadowOf(history).getNextStartedActivity();
    }

    /**
     * J16 with a Guangdong card (4401): the write page made its client before the reader read the card; the net the
     * reader found gives the write a client for that net, GuangdongCardHandler, whose blank read commands stop it.
     */
    @Test
    public void guangdongCardIsWrittenThroughItsNetsHandler() throws Exception {
        ShadowBuild.setModel("i9000S");
        CacheStore.remove("cardNetNumber");  // no card read before the page makes its client
        String props = new String(SimulatedCard.class.getResourceAsStream("card.properties").readAllBytes(), ISO_8859_1);
        SimulatedCard.get().load(new ByteArrayInputStream(props.replace("B9F3D6DD00000000164052011801",
                "B9F3D6DD00000000164044011801").getBytes(ISO_8859_1)));
        Activity page = Robolectric.buildActivity(VerifyPhoneActivity.class, resumeFromHistory("粤A12345", "4401")).setup().get();
        View write = page.findViewById(R.id.btn_done);
        await(() -> write.isEnabled());
        assertTrue(write.isShown());
        write.performClick();
        ShadowActivity.IntentForResult read = shadowOf(page).getNextStartedActivityForResult();
        Activity reader = Robolectric.buildActivity(ReadCardActivity.class, read.intent).setup().get();
        reader.findViewById(R.id.btn_conform_read).performClick();
        await(() -> reRead(reader) != null);
        ShadowDialog.getLatestDialog().dismiss();
        // given the card as a passing read would hand it back, the write reads it again with the page's client
        OpenCardInfo card = OpenCardModel.getInstance(OpenCardModel.class).getOpenCardInfo();
        card.setCardNo("44011801000000123456");
        shadowOf(page).receiveResult(read.intent, Activity.RESULT_OK, new Intent().putExtra("card_info", card));
        await(() -> reRead(page) != null);
        assertEquals(GuangdongCardHandler.class, field(page, "cardHandleClient").getClass());
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), APDUErrorCode.fromCode("6D00").getMessage()));
    }

    /** The showing dialog's re-read button, if a re-read dialog of this page shows. */
    private static View reRead(Activity page) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView(), page.getString(R.string.re_read));
    }

    /**
     * J17: the history lists the operator's applications, newest first, with their review state; a passed one resumes
     * at the card write with its record (net, plate, holder, record id); the voucher goes through the reader and prints the open record.
     */
    @Test
    public void historyResumesAPassedApplicationAndTheVoucherPrintsTheRecord() throws Exception {
        post("/mobile/submit-material", "vanNumber", "桂A12345", "vanPlateColor", "1", "phone", "13800000001",
                "carMaster", "李四", "credentialType", "1", "credentialNo", "110101199003074514", "cardName", "4501",
                "remark", "{\"isNewProcess\":true}", "needReplyMsg", "0");
        post("/mobile/submit-material", "vanNumber", "桂B1", "vanPlateColor", "1", "phone", "13800000002",
                "carMaster", "王五", "credentialType", "1", "credentialNo", "110101199003074514");
        Activity history = Robolectric.buildActivity(OpenCardCheckHistoryActivity.class, route("pl_etc_open_card_record")).setup().get();
        ListView list = history.findViewById(R.id.lv_check_history);
        await(() -> list.getAdapter() != null && countRows(list) == 2);
        CheckOpenCardInfo refused = (CheckOpenCardInfo) rowItem(list, 0);
        CheckOpenCardInfo passed = (CheckOpenCardInfo) rowItem(list, 1);
        assertEquals("桂A12345", passed.getVanNumber());
        assertEquals(1, passed.getStatus());
        assertEquals(2, refused.getStatus());

        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(1, null, list).findViewById(R.id.btn_finish_add).performClick();
        Intent resume = shadowOf(history).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), resume.getComponent().getClassName());
        Activity write = Robolectric.buildActivity(VerifyPhoneActivity.class, resume).setup().get();
        assertEquals("桂A12345", ((TextView) write.findViewById(R.id.tv_open_card_plate_number)).getText().toString());
        await(() -> write.findViewById(R.id.btn_done).isEnabled());  // the plate/phone pre-check on the record's net passed
        OpenCardInfo resumed = (OpenCardInfo) field(write, "openCardInfo");
        assertEquals(String.valueOf(passed.getId()), resumed.openCardInfoId);
        assertEquals("4501", CacheStore.getString("chooseNetNumber"));
        assertEquals("李四", resumed.getAccountName());

        ((OpenCardCheckHistoryActivity) history).onRightBtnClick(null);
        Intent reader = shadowOf(history).getNextStartedActivity();
        assertEquals(ChooseObuActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("OpenCardRecord", reader.getAction());
        // the reader's read stops at the blank VFJ key (see J16); given the card number it caches, the voucher shows
        // the server's open record and prints it on the POS
        post("/mobile/apply-person-open-card", "cardNo", "52011801000000123456", "motorCard", "贵A12345", "color", "1",
                "accountName", "李四", "userName", "etc001", "openApp", "测试网点");
        CacheStore.put("CardNumber", "52011801000000123456");
        ShadowBuild.setModel("i9000S");
        Activity voucher = Robolectric.buildActivity(OpenCardVoucherActivity.class).setup().get();
        TextView plate = voucher.findViewById(R.id.tv_vehicle_plate_number);
        await(() -> "贵A12345".equals(plate.getText().toString()));
        d.getPrintedPages().clear();
        voucher.findViewById(R.id.btn_print).performClick();
        await(() -> !d.getPrintedPages().isEmpty());
        assertTrue(d.getPrintedPages().get(0).toString(), d.getPrintedPages().get(0).contains("持 卡 人：李四"));
    }

    /** The page the host router opens for the route. */
    private static Intent route(String name) {
        HostServiceClient.getInstance().dispatchRouterEvent(name);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int countRows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static Object rowItem(ListView list, int i) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i);
    }
}
