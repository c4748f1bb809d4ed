/*
 * Prints a Receipt on supported devices and reports the outcome. print plays a sound and hands the
 * receipt to a new PrintTask thread. doPrint lays out the title, detail rows, footer and divider
 * at growing y positions and maps the final status code to a PrintResult. The task then posts a
 * message to the handler, which calls the PrintCallback or shows a toast. On an unsupported device
 * no printer object exists, so every print ends as a failure message.
 */
package com.solnorix.etc.print;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solnorix.etc.utils.SoundPlayer;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.utils.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReceiptPrinterManager {

    private final Context context;

    /**
     * Used by every print thread of this instance; the class-level lock in PrintTask keeps them
     * from using it at the same time.
     */
    private android.device.d printer;

    private PrintCallback callback;

    public enum PrintResult {
        SUCCESS,
        FAILED,
        ERR_NO_PAPER,
        ERR_OVERHEATED,
        ERR_LOW_VOLTAGE;
    }

    private boolean printerAvailable = true;

    private static final int MSG_SUCCESS = 1;

    private static final int MSG_FAILURE = 2;

    private static final int MSG_NO_PAPER = 3;

    private static final int MSG_OVERHEATED = 4;

    private static final int MSG_LOW_VOLTAGE = 5;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * manager. Callbacks and toasts run on that thread, and it must have a Looper or construction
     * throws.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUCCESS:
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    break;
                case MSG_NO_PAPER:
                    if (callback != null) {
                        callback.onNoPaper();
                    }
                    break;
                case MSG_FAILURE:
                    if (callback != null) {
                        // Failures always carry an empty text, so the callback cannot tell a
                        // missing printer from a null receipt.
                        callback.onFailure("");
                    }
                    break;
                // Overheating and low voltage only show a toast; the callback hears of neither, so
                // a caller waiting on it gets no call for these two results.
                case MSG_OVERHEATED:
                    ToastManager.getInstance().makeText(R.string.print_overheated).show();
                    break;
                case MSG_LOW_VOLTAGE:
                    ToastManager.getInstance().makeText(R.string.print_low_voltage).show();
                    break;
                default:
                    break;
            }
        }
    };

    public interface PrintCallback {
        void onSuccess();
        void onFailure(String text);
        void onNoPaper();
    }


    public ReceiptPrinterManager(Context context) {
        this.context = context;
        initPrinter();
    }

    private void initPrinter() {
        // printer is always null here, since this runs only from the constructor, so the outcome
        // depends on the device check alone.
        if (printer == null && DeviceSupportUtils.isDeviceSupported(context)) {
            printer = new android.device.d();
            printerAvailable = true;
        } else {
            printerAvailable = false;
        }
    }

    /**
     * Each call starts its own thread, and the printing itself is serialized. The sound plays on
     * the calling thread before printing starts.
     */
    public void print(Receipt receipt) {
        //打印语音播报
        SoundPlayer.playPrinting(LogUtils.getContext());

        PrintTask task = new PrintTask(receipt);
        new Thread(task).start();
    }

    private class PrintTask implements Runnable {
        private final Receipt receipt;

        public PrintTask(Receipt receipt) {
            this.receipt = receipt;
        }

        @Override
        public void run() {
            PrintResult result;
            // Every manager drives the same printer, so prints are serialized across instances.
            synchronized (ReceiptPrinterManager.class) {
                result = doPrint(receipt);
            }
            // FAILED has no branch of its own and falls through to MSG_FAILURE in the last branch.
            if (PrintResult.SUCCESS.equals(result)) {
                handler.sendEmptyMessage(MSG_SUCCESS);
            } else if (PrintResult.ERR_NO_PAPER.equals(result)) {
                handler.sendEmptyMessage(MSG_NO_PAPER);
            } else if (PrintResult.ERR_OVERHEATED.equals(result)) {
                handler.sendEmptyMessage(MSG_OVERHEATED);
            } else if (PrintResult.ERR_LOW_VOLTAGE.equals(result)) {
                handler.sendEmptyMessage(MSG_LOW_VOLTAGE);
            } else {
                handler.sendEmptyMessage(MSG_FAILURE);
            }
        }
    }

    /**
     * Returns FAILED for a null receipt or when no printer exists; otherwise the result follows
     * the status read after layout.
     */
    private PrintResult doPrint(Receipt receipt) {
        if (receipt == null) {
            return PrintResult.FAILED;
        }

        PrintResult result = PrintResult.FAILED;
        // Details are read before the printer check, so getDetails runs even on an unsupported
        // device.
        LinkedHashMap<String, String> details = receipt.getDetails();

        if (printer != null) {
            printer.a();
            printer.a(384, -1);
            printer.c();

            // startY is the running vertical position, and each block adds its own height.
            // Example, an open-card receipt with a title and two single-line rows: 10, then 48
            // after the title, 84 and 120 after the rows, then 234 after the divider.
            int startY = 10;
            String title = receipt.getTitle();
            if (!TextUtils.isEmpty(title)) {
                printer.a(title, 5, startY, -1, -1, "/system/fonts/DroidSans-Bold.ttf", 25, 0, 0, 1);
                startY += 38;
            }

            for (Map.Entry<String, String> detail : details.entrySet()) {
                startY += printEntry(detail.getKey(), detail.getValue(), startY);
            }

            String footer = receipt.getFooter();
            if (!TextUtils.isEmpty(footer)) {
                // The footer block always takes 280 of height, whatever the length of its text.
                printer.a(footer, 70, startY, 58, 8, 280, 0);
                startY += 280;
            }

            String divider = receipt.getDivider();
            if (!TextUtils.isEmpty(divider)) {
                printer.a(divider, 5, startY, -1, -1, "arial", 22, 0, 0, 1);
                startY += 114;
                printer.a(0, startY, 0, startY, 1);
            }

            // 打印结果：-1 缺纸，-2 过热，-3 电压低
            int status = printer.a(0);
            printer.b();

            // Only -1, -2 and -3 count as errors; any other status, including other negative
            // values, counts as success.
            if (status == -1) {
                result = PrintResult.ERR_NO_PAPER;
            } else if (status == -2) {
                result = PrintResult.ERR_OVERHEATED;
            } else if (status == -3) {
                result = PrintResult.ERR_LOW_VOLTAGE;
            } else {
                result = PrintResult.SUCCESS;
            }

        }

        return result;
    }

    /**
     * Returns the height the row used: 28 per wrapped line plus 8, so a row that wraps to two
     * lines moves startY by 64. Label and value are joined with no separator before wrapping at 17
     * units.
     */
    private int printEntry(String key, String value, int startY) {
        List<String> entries = splitText(key + value, 17);

        boolean first = true;
        int offsetY = 0;
        for (String entry : entries) {
            if (first) {
                printer.a(entry, 5, startY + offsetY, -1, -1, "arial",22, 0, 0, 1);
                first = false;
            } else {
                printer.a(entry, 5, startY + offsetY, -1, -1, "arial",22, 0, 0, 1);
            }
            offsetY += 28;
        }

        return offsetY + 8;
    }

    // 按行宽拆分文本：宽字符计 1，其他字符计 0.5
    private List<String> splitText(String text, int maxEnglishChars) {
        // A line breaks once the running width reaches maxEnglishChars, so a wide character that
        // crosses the limit can leave a line half a unit over. Example with 17: a line holds 34
        // characters of 255 or below, or 17 wide ones, or 10 wide plus 14 narrow (10 + 7). Empty
        // text or a non-positive limit gives an empty list.
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(text) || maxEnglishChars <= 0) {
            return list;
        }

        char[] textArray = text.toCharArray();
        // Twice the limit is the most characters a line can hold, since the narrowest counts 0.5.
        // Any unused tail stays as zero chars, which trim removes along with edge spaces.
        char[] temp = new char[maxEnglishChars * 2];
        int idx = 0;
        float length = 0;
        for (char c : textArray) {
            temp[idx] = c;
            length += charWidth(c);
            idx++;
            if (length >= maxEnglishChars) {
                String line = new String(temp).trim();
                list.add(line);
                temp = new char[maxEnglishChars * 2];
                idx = 0;
                length = 0;
            }
        }

        // This is the remainder after the last full line; it is skipped when only whitespace or
        // zero chars are left.
        String lastLine = new String(temp).trim();
        if (lastLine.length() > 0) {
            list.add(lastLine);
        }

        return list;
    }

    private boolean isWideChar(char c) {
        // Any char above 255, that is outside Latin-1, counts as wide.
        return c > 255;
    }

    private float charWidth(char c) {
        return isWideChar(c) ? 1.0f : 0.5f;
    }

}
