package com.solnorix.etc.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.solnorix.etc.TestStatics.inDialogs;
import static com.solnorix.etc.TestStatics.resetTapGuards;

import android.app.Activity;
import android.content.Intent;
import android.device.d;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorix.etc.model.entities.ChargeRecord;
import com.solnorix.etc.model.entities.DeviceInfo;
import com.solnorix.etc.vfj.APDUErrorCode;
import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.etcserver.EtcServer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.wallet.PluginBridgeActivity;
import com.solnorix.simcard.SimulatedCard;
import com.solnorix.vfjserver.VfjServer;
import com.storage.cache.CacheStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Recharge jobs J9-J12 on the built-in POS (i9000S: reader and printer) with the Guizhou (VFJ) card in the field,
 * from the page the card reader opens, with the card cached as the reader caches it.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {

    private static final String CARD_NO = "52011801000000123456";

    private EtcServer server;
    private VfjServer vfj;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("i9000S");
        resetTapGuards();
        CacheStore.remove("cardNetNumber");
        CardHandleClient.release();
        CacheStore.put("deviceInfo", new DeviceInfo("520100000001", "520100000002", 600));
        d.getPrintedPages().clear();
        server = EtcServer.start(EtcServer.DEFAULT_PORT);
        vfj = VfjServer.start(VfjServer.DEFAULT_PORT);
        // What the read-card page caches before opening the charge and record pages.
        CardHandleClient client = CardHandleClient.getInstance(RuntimeEnvironment.getApplication());
        client.readCardInfo();
        client = CardHandleClient.getInstance(RuntimeEnvironment.getApplication());
        CacheStore.put("UserCard", client.readUserCard());
        client.readChargeRecords();
    }

    @After
    public void tearDown() {
        server.stop();
        vfj.stop();
        PluginBridgeActivity.setNextPaid(false);
        CardHandleClient.release();
        SimulatedCard.get().reset();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(5);
    }

    private static Intent awaitStarted(Activity page) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            idle();
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("nothing started by " + page);
    }

    /** Runs the page an intent asks for until it finishes, and hands its answer back to the page that asked. */
    private static void answer(Activity caller, Intent asked, Activity answering) throws InterruptedException {
        for (int i = 0; i < 4000 && !answering.isFinishing(); i++) {
            idle();
        }
        assertTrue(answering + " did not finish", answering.isFinishing());
        shadowOf(caller).receiveResult(asked, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
    }

    /** The message of the dialog showing a button with this text, once one appears. */
    private static String awaitDialog(String button) throws InterruptedException {
        for (int i = 0; i < 4000; i++) {
            idle();
            ArrayList<View> views = inDialogs(button);
            if (!views.isEmpty()) {
                return firstText(views.get(0).getRootView());
            }
        }
        throw new AssertionError("no dialog with " + button);
    }

    private static void clickInDialog(String button) {
        ArrayList<View> views = inDialogs(button);
        if (views.isEmpty()) {
            throw new AssertionError("no button " + button);
        }
        views.get(0).performClick();
    }

    private static String firstText(View view) {
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The ETC back-end's state for this card, set up through its own endpoints. */
    private static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + EtcServer.DEFAULT_PORT + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject record(String orderNo) throws Exception {
        JSONArray records = post("/mobile/query-deposits", "cardNo=" + CARD_NO).getJSONArray("data");
        for (int i = 0; i < records.length(); i++) {
            if (orderNo.equals(records.getJSONObject(i).getString("orderNo"))) {
                return records.getJSONObject(i);
            }
        }
        throw new AssertionError("no record " + orderNo);
    }

    private static String order(String amount) throws Exception {
        return post("/mobile/pay-first-check-deposit", "cardNo=" + CARD_NO + "&price=" + amount + "&deviceNo=520100000001")
                .getJSONObject("data").getString("orderNo");
    }

    /** J9: an unpaid order of the same amount is paid again; the test marks the wallet paid. */
    @Test
    public void rechargePaidByTheTestEndsAtTheBlankVfjKey() throws Exception {
        String orderNo = order("100");
        Activity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        ((TextView) charge.findViewById(R.id.et_money)).setText("100");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        charge.findViewById(R.id.btn_submit).performClick();

        // check-same-order finds the order unpaid: take the ETC card off first (the tip answers 17 on "ok").
        // The wallet takes the order with its fee (0.3 yuan) added; its POS pay code goes to /mobile/submit-ficode first.
        Intent wallet = walletAfterTheTip(charge);
        assertEquals(orderNo, wallet.getBundleExtra("param").getString("voucherId"));
        assertEquals("100.3", wallet.getBundleExtra("param").getString("money"));
        PluginBridgeActivity.setNextPaid(true);
        answer(charge, wallet, Robolectric.buildActivity(PluginBridgeActivity.class, wallet).setup().get());
        assertTrue(record(orderNo).getString("payIdentifyCode").startsWith("FI"));

        // Paid: take the bank card off and put the ETC card back (the tip polls the readers and answers 18).
        Intent removeBank = awaitStarted(charge);
        assertEquals("remove_bank_card", removeBank.getAction());
        answer(charge, removeBank, Robolectric.buildActivity(OperationTipActivity.class, removeBank).setup().get());

        // The card is read again and reported to the VFJ server, whose packing stops at the blank MAC key:
        // the read error with its re-read button, before apply-write-pay-first and the load.
        String message = awaitDialog(charge.getString(R.string.re_read));
        assertEquals(APDUErrorCode.UNKNOWN.getMessage() + ")", message);
        // Its retry reads the card again and ends the same way.
        clickInDialog(charge.getString(R.string.re_read));
        assertEquals(message, awaitDialog(charge.getString(R.string.re_read)));

        // Off the POS models the page asks /mobile/get-unionpay-rate and shows the rate on the pay button.
        ShadowBuild.setModel("MI 8");
        Activity phone = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        TextView pay = phone.findViewById(R.id.btn_submit);
        for (int i = 0; i < 200 && !pay.getText().toString().contains("3.0‰"); i++) {
            idle();
            ((TextView) phone.findViewById(R.id.et_money)).setText("100");
        }
        assertEquals(phone.getString(R.string.driver_pay_btn_tip_1, "", "3.0"), pay.getText().toString());
        assertEquals(ChargeRecord.OrderState.NewOrder.ordinal(), record(orderNo).getInt("status"));
        assertEquals(10000, CardHandleClient.getInstance(charge).readUserCard().getBalance());
    }

    /** An order paid and written to the card (J9's happy end on the server) and one paid but never written. */
    private static String[] chargedAndUnwrittenOrders() throws Exception {
        String charged = order("50");
        post("/mobile/apply-write-pay-first", "orderNo=" + charged + "&cardNo=" + CARD_NO);
        post("/mobile/deposit-success", "orderNo=" + charged + "&result=1");
        String unwritten = order("100");
        post("/mobile/apply-write-pay-first", "orderNo=" + unwritten + "&cardNo=" + CARD_NO);
        return new String[]{charged, unwritten};
    }

    /** The record list's rows once /mobile/query-deposits has answered. */
    private static List<View> rows(Activity records) throws InterruptedException {
        ListView list = records.findViewById(R.id.lv_charge_record);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < 2000 && rows.isEmpty(); i++) {
            idle();
            for (int p = list.getHeaderViewsCount(); p < list.getAdapter().getCount() - list.getFooterViewsCount(); p++) {
                rows.add(list.getAdapter().getView(p, null, list));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** J10: the card's orders from /mobile/query-deposits; in choose mode a tapped record goes back to the caller. */
    @Test
    public void recordsListTheCardsOrdersAndOneIsChosen() throws Exception {
        String[] orders = chargedAndUnwrittenOrders();
        Activity records = Robolectric.buildActivity(ChargeRecordActivity.class, new Intent("CHARGE_CHOOSE_RECORD")).setup().get();
        assertEquals(CARD_NO, ((TextView) records.findViewById(R.id.tv_card_number)).getText().toString());
        List<View> rows = rows(records);
        assertEquals(2, rows.size());
        ListView list = records.findViewById(R.id.lv_charge_record);
        for (int i = 0; i < rows.size(); i++) {
            ChargeRecord.OrderState state = text(rows.get(i), R.id.tv_amount).equals("50")
                    ? ChargeRecord.OrderState.Charged : ChargeRecord.OrderState.WriteCard;
            assertEquals(state.getDisplayText(), text(rows.get(i), R.id.tv_state));
            assertEquals(records.getString(R.string.report_problem), text(rows.get(i), R.id.tv_operate));
        }
        int chosen = text(rows.get(0), R.id.tv_amount).equals("100") ? 0 : 1;
        list.performItemClick(rows.get(chosen), list.getHeaderViewsCount() + chosen, 0);
        assertTrue(records.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(records).getResultCode());
        ChargeRecord record = (ChargeRecord) shadowOf(records).getResultIntent().getSerializableExtra("charge_record");
        assertEquals(orders[1], record.getOrderNo());
        assertNotNull(shadowOf(records).getResultIntent().getStringExtra("charge_plate_number"));
    }

    /** J11: a paid order that never reached the card is written from its record; it ends at the blank VFJ key. */
    @Test
    public void paidOrderIsRewrittenFromItsRecordUntilTheBlankVfjKey() throws Exception {
        String[] orders = chargedAndUnwrittenOrders();
        Activity records = Robolectric.buildActivity(ChargeRecordActivity.class, new Intent("ChargeRecord")).setup().get();
        View unwritten = null;
        for (View row : rows(records)) {
            if (row.findViewById(R.id.tv_write).getVisibility() == View.VISIBLE) {
                unwritten = row;
            }
        }
        unwritten.findViewById(R.id.tv_write).performClick();
        Intent rewrite = awaitStarted(records);
        assertEquals(orders[1], rewrite.getStringExtra("orderId"));

        Activity page = Robolectric.buildActivity(RewriteCardActivity.class, rewrite).setup().get();
        assertEquals("100", ((TextView) page.findViewById(R.id.et_money)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.findViewById(R.id.btn_submit).performClick();
        assertEquals("error msg:(" + APDUErrorCode.UNKNOWN.getMessage() + ")", awaitDialog(page.getString(R.string.re_read)));
        assertEquals(ChargeRecord.OrderState.WriteCard.ordinal(), record(orders[1]).getInt("status"));
    }

    /** Presses ok on the "take the ETC card off" tip the page opens, and returns the wallet page it opens next. */
    private Intent walletAfterTheTip(Activity page) throws Exception {
        Intent tip = awaitStarted(page);
        assertEquals("remove_etc", tip.getAction());
        Activity tipPage = Robolectric.buildActivity(OperationTipActivity.class, tip).setup().get();
        tipPage.findViewById(R.id.btn_ok).performClick();
        answer(page, tip, tipPage);
        return awaitStarted(page);
    }

    /**
     * J11 "去支付": an unpaid order that got a pay code is paid again from its record; the wallet's POS pay code goes to
     * /mobile/submit-ficode once, the wallet answers unpaid, then (set by the test) paid, and the card is written
     * from there until the blank VFJ key.
     */
    @Test
    public void unpaidOrderIsRepaidFromItsRecordThroughThePosPayCode() throws Exception {
        String orderNo = order("100");
        post("/mobile/submit-ficode", "orderNo=" + orderNo + "&payIdentifyCode=FI0001");
        Activity records = Robolectric.buildActivity(ChargeRecordActivity.class, new Intent("ChargeRecord")).setup().get();
        View row = rows(records).get(0);
        assertEquals(records.getString(R.string.repay), text(row, R.id.tv_operate));
        row.findViewById(R.id.tv_operate).performClick();
        Activity page = Robolectric.buildActivity(RewriteCardActivity.class, awaitStarted(records)).setup().get();
        String payCode = "FI0001";
        for (boolean paid : new boolean[]{false, true}) {
            Intent wallet = walletAfterTheTip(page);
            assertEquals("100.3", wallet.getBundleExtra("param").getString("money"));
            PluginBridgeActivity.setNextPaid(paid);
            answer(page, wallet, Robolectric.buildActivity(PluginBridgeActivity.class, wallet).setup().get());
            String code = record(orderNo).getString("payIdentifyCode");
            assertNotEquals(payCode, code);  // the wallet's pay code reached /mobile/submit-ficode
            payCode = code;
            if (!paid) {
                resetTapGuards();
                assertTrue(page.findViewById(R.id.btn_submit).isShown());
                page.findViewById(R.id.btn_submit).performClick();
            }
        }
        assertEquals("error msg:(" + APDUErrorCode.UNKNOWN.getMessage() + ")", awaitDialog(page.getString(R.string.re_read)));
        int answers = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            answers += "hcb.wallet.pos.pay".equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(2, answers);  // one submit-ficode per pay code
    }

    /** J12: the masked charge receipt from the success page after a recharge, and from a charged record. */
    @Test
    public void receiptsArePrintedAfterARechargeAndFromARecord() throws Exception {
        ChargeRecord done = new ChargeRecord();
        done.setAmount("100");
        done.setOrderNo("2026121600001234");
        done.setTime(1700000000000L);
        Activity succeed = Robolectric.buildActivity(ChargeSucceedActivity.class,
                new Intent().putExtra("ChargeRecord", done)).setup().get();
        succeed.findViewById(R.id.btn_print).performClick();
        List<String> page = printedPage(1);
        assertTrue(page.toString(), page.contains("圈存金额：100"));
        assertTrue(page.toString(), page.contains("卡　　号：52011801********456"));
        assertTrue(page.toString(), page.contains("卡内余额：100.00"));

        chargedAndUnwrittenOrders();
        Activity records = Robolectric.buildActivity(ChargeRecordActivity.class, new Intent("ChargeRecord")).setup().get();
        for (View row : rows(records)) {
            if (text(row, R.id.tv_operate).equals(records.getString(R.string.print_voucher))) {
                row.findViewById(R.id.tv_operate).performClick();
            }
        }
        page = printedPage(2);
        assertTrue(page.toString(), page.contains("圈存金额：50"));
        assertTrue(page.toString(), page.contains("卡　　号：52011801********456"));
    }

    private static List<String> printedPage(int count) throws InterruptedException {
        for (int i = 0; i < 1200 && d.getPrintedPages().size() < count; i++) {
            idle();
        }
        assertEquals(count, d.getPrintedPages().size());
        return d.getPrintedPages().get(count - 1);
    }
}
