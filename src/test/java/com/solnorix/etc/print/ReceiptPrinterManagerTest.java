/*
 * Robolectric tests that call ReceiptPrinterManager.print with a receipt, then check the pages
 * collected through d and the latest toast. setUp sets a model string that DeviceSupportUtils
 * accepts, so a printer is present. printAndWait waits until the expected page count and toast
 * appear.
 */
package com.solnorix.etc.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.device.d;
import android.os.Looper;

import com.solnorix.utils.LogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterManagerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LogUtils.setContext(app);
        ShadowBuild.setModel("i9000S");
        // These are static, so they keep values between tests unless reset here.
        d.getPrintedPages().clear();
        d.status = 0;
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 seconds, idling the main looper each
     * time so posted work and toasts run; a null toast accepts any toast.
     */
    private void printAndWait(Receipt receipt, int pages, String toast) throws InterruptedException {
        new ReceiptPrinterManager(app).print(receipt);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The page count must match exactly; after the overheat print the count stays at the 1
            // page already printed, so only the toast ends the wait.
            if (d.getPrintedPages().size() == pages
                    && (toast == null || toast.equals(ShadowToast.getTextOfLatestToast()))) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("print did not finish: " + d.getPrintedPages() + " " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargeReceiptPrintsTitleThenLabelledFieldsThenDivider() throws Exception {
        ChargeReceipt receipt = new ChargeReceipt(app);
        receipt.setOwnerName("张三");
        receipt.setChargeAmount("100.00");
        receipt.setBalance("250.50");
        receipt.setCardNumber("52010000000000001234");
        receipt.setPlateNumber("贵A12345");
        receipt.setHandleTime(1700000000000L);

        printAndWait(receipt, 1, null);

        List<String> page = d.getPrintedPages().get(0);
        // Labels are padded with spaces or full-width spaces to one width.
        assertEquals(Arrays.asList("电子圈存凭证", "持 卡 人：张三", "圈存金额：100.00", "卡内余额：250.50",
                "卡　　号：52010000000000001234", "车 牌 号：贵A12345"), page.subList(0, 6));
        // A regex is used because the formatted time depends on the time zone; it shows the format
        // down to minutes.
        assertTrue(page.get(6), page.get(6).matches("办理时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(" ", page.get(7));
        assertEquals(8, page.size());
    }

    @Test
    public void openCardReceiptWrapsAtSeventeenWideCharsAndOverheatOnlyToasts() throws Exception {
        OpenCardReceipt receipt = new OpenCardReceipt(app);
        receipt.setHandleCompany("贵州省高速公路联网收费管理有限公司");
        receipt.setTransactor("etc001");

        printAndWait(receipt, 1, null);
        // The label "办理单位：" is 5 wide chars and "贵州省高速公路联网收费管" adds 12, giving 17, so "理有限公司"
        // moves to a second line.
        assertEquals(Arrays.asList("开卡凭证", "经 办 人：etc001", "办理单位：贵州省高速公路联网收费管", "理有限公司", " "),
                d.getPrintedPages().get(0));

        // A status of -2 yields the overheat toast and no new page.
        d.status = -2;
        printAndWait(receipt, 1, "打印机过热，请稍后再试");
    }

    @Test
    public void onlyListedModelsHaveAPrinter() {
        assertTrue(DeviceSupportUtils.isDeviceSupported(app));
        ShadowBuild.setModel("SQ27T");
        assertTrue(DeviceSupportUtils.isDeviceSupported(app));
        ShadowBuild.setModel("sq27");
        // A lowercase, shorter model string is rejected.
        assertFalse(DeviceSupportUtils.isDeviceSupported(app));
    }
}
