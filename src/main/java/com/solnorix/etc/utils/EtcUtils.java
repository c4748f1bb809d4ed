/*
 * Static helpers for the card screens: main-thread dispatch, time-window click throttles, a list
 * of open activities to finish together, money and number parsing, a 17-character code checksum,
 * full-width to half-width text conversion, a stored net-number choice, card-prefix checks and
 * charge-amount validation. State is static and shared process-wide: three click timestamps
 * updated under the class lock, a lazily created activity list and a main-looper handler. Config
 * lookups go through PluginConfigHelper. checkChargeAmount sends its toasts through
 * runOnMainThread, so it can be called from a background thread.
 */
package com.solnorix.etc.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.solnorix.etc.vfj.CardHandleClient;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;
import com.solnorix.utils.LogUtils;
import com.solnorix.utils.io.PrefsStore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Etc工具类
 */

public final class EtcUtils {

    /**
     * Maps a two-digit region code to its province name, e.g. get("44") gives 广东; filled once by
     * the static block below.
     */
    public static final Map<String, String> provinceNames = new ConcurrentHashMap<String, String>();

    /**
     * Matches exactly 11 digits whose first two are 13, 14, 15, 17 or 18: a three-digit prefix
     * group followed by eight more digits.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "^((14[0-9])|(13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");

    static {
        provinceNames.put("11", "北京");
        provinceNames.put("12", "天津");
        provinceNames.put("13", "河北");
        provinceNames.put("14", "山西");
        provinceNames.put("15", "内蒙古");
        provinceNames.put("21", "辽宁");
        provinceNames.put("22", "吉林");
        provinceNames.put("23", "黑龙江");
        provinceNames.put("31", "上海");
        provinceNames.put("32", "江苏");
        provinceNames.put("33", "浙江");
        provinceNames.put("34", "安徽");
        provinceNames.put("35", "福建");
        provinceNames.put("36", "江西");
        provinceNames.put("37", "山东");
        provinceNames.put("41", "河南");
        provinceNames.put("42", "湖北");
        provinceNames.put("43", "湖南");
        provinceNames.put("44", "广东");
        provinceNames.put("45", "广西");
        provinceNames.put("46", "海南");
        provinceNames.put("50", "重庆");
        provinceNames.put("51", "四川");
        provinceNames.put("52", "贵州");
        provinceNames.put("53", "云南");
        provinceNames.put("54", "西藏");
        provinceNames.put("61", "陕西");
        provinceNames.put("62", "甘肃");
        provinceNames.put("63", "青海");
        provinceNames.put("64", "宁夏");
        provinceNames.put("65", "新疆");
        provinceNames.put("71", "台湾");
        provinceNames.put("81", "香港");
        provinceNames.put("82", "澳门");
        provinceNames.put("91", "国外");
    }

    private EtcUtils() {
    }

    public static String selfAppTag = "by_self_app";

    public static Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    /**
     * Compares thread identity with the main looper's thread, so it works from a caller that has
     * no Looper of its own.
     */
    public static boolean isMainThread() {
        return Thread.currentThread() == getMainThread();
    }

    /**
     * Bound to the main looper when the class loads, so a post from any thread runs the task on
     * the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThread(runnable, false);
    }

    /**
     * With isDelay false, a call already on the main thread runs the task inline and returns only
     * after it finishes; otherwise the task is queued, so isDelay true defers it even on the main
     * thread.
     */
    public static void runOnMainThread(Runnable runnable, boolean isDelay) {
        if (isMainThread() && !isDelay) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static long lastShortClickTime;
    /**
     * Returns true when the previous accepted call was less than 2000 ms ago. Only accepted calls
     * move lastShortClickTime, so repeated taps do not extend the window: calls at 0, 1500 and
     * 2100 ms give false, true, false. Math.abs also treats a clock that jumped back by less than
     * the window as a repeat, and the first call passes because the stored time starts at 0.
     */
    public static boolean isFastRepeatClick() {
        synchronized (EtcUtils.class) {  /**前后点击间隔 2 秒 */
            boolean flag;
            long curClickTime = System.currentTimeMillis();
            if (Math.abs(curClickTime - lastShortClickTime) < 2000) {
                flag = true;
            } else {
                flag = false;
                lastShortClickTime = curClickTime;
            }
            return flag;
        }
    }

    private static long lastSlowClickTime;
    /**
     * Same scheme as isFastRepeatClick with a 10000 ms window and its own timestamp; it shares the
     * class lock with the other two throttles but not their timing.
     */
    public static boolean isRepeatSubmit10s() {
        synchronized (EtcUtils.class) {  /**前后点击间隔 10 秒 */
            boolean flag;
            long curClickTime = System.currentTimeMillis();
            if (Math.abs(curClickTime - lastSlowClickTime) < 10000) {
                flag = true;
            } else {
                flag = false;
                lastSlowClickTime = curClickTime;
            }
            return flag;
        }
    }

    /**
     * Looks up a plugin config value, passing null as the default.
     */
    public static String getConfig(String key) {
        return PluginConfigHelper.getConfig(key, null);
    }

    /**
     * Created on the first addActivity; finishAllActivities empties it but keeps the list object.
     */
    private static List<Activity> activityStack = null;

    public static void addActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new ArrayList<Activity>();
        }
        activityStack.add(activity);
    }

    /**
     * Finishes each non-null activity that is not already finishing, then empties the list. An
     * exception is logged and swallowed, and in that case clear() is skipped, so the list keeps
     * its entries.
     */
    public static void finishAllActivities() {
        try {
            if (activityStack != null) {
                for (int i = 0; i < activityStack.size(); i++) {
                    if (activityStack.get(i) != null
                            && !activityStack.get(i).isFinishing()) {
                        activityStack.get(i).finish();
                    }
                }
                activityStack.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeActivity(Activity activity) {
        try {
            if (activityStack != null) {
                activityStack.remove(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分转元
     *
     * @param fen 分, 最底位误差0.01
     */
    public static String formatFenToYuan(int fen) {
        // 1234 fen becomes 12.34 and prints as "12.34"; 5 prints as "0.05" because the pattern
        // always keeps one integer digit and two decimals.
        double yuan = (fen * 1d) / 100;
        String result = "";
        try {
            java.text.DecimalFormat df = new java.text.DecimalFormat("#0.00");
            result = df.format(yuan);
        } catch (Exception e) {
            e.printStackTrace();
            result = String.valueOf(yuan);
        }
        return result;
    }

    /**
     * 17位编码校验: 其余各位加权求和后模11, 应等于第9位校验位(X表示10)
     */
    public static boolean isValidIdCardNo(String vStr) {
        // Needs a non-null string of exactly 17 characters; any other length returns false. The
        // ninth character (index 8) is the check value, with X meaning 10, and the other 16 are
        // weighted and summed. For "10000000800000000" only the leading 1 counts: 1 × 8 = 8, 8 %
        // 11 = 8, and the ninth character is 8, so the result is true.
        int iS = 0;
        if (vStr.length() != 17) {
            return false;
        }
        int J = 0;
        // Upper-casing lets lowercase letters, including a lowercase x check value, match the
        // switch cases.
        char[] ch =  vStr.toUpperCase(Locale.getDefault()).toCharArray();
        for (int i = 0; i < 17; i++) {
            int value = getIDCardCharValue(ch, i);
            if (i + 1 == 9) {
                if (ch[i] == 'X') {
                    J = 10;
                } else {
                    J = value;
                }
            } else {
                iS += value * getIDCardWeight(i);
            }
        }
        if (iS % 11 != J) {
            return false;
        }
        return true;
    }

    /**
     * Weight for zero-based index i, chosen by its 1-based position: 8 down to 2 for positions 1
     * to 7, 10 for position 8, 0 for the check position 9, then 9 down to 2 for positions 10 to
     * 17; any other index gives 0.
     */
    private static int getIDCardWeight(int i) {
        int weight = 0;
        switch (i + 1) {
            case 1:
                weight = 8;
                break;
            case 2:
                weight = 7;
                break;
            case 3:
                weight = 6;
                break;
            case 4:
                weight = 5;
                break;
            case 5:
                weight = 4;
                break;
            case 6:
                weight = 3;
                break;
            case 7:
                weight = 2;
                break;
            case 8:
                weight = 10;
                break;
            case 9:
                weight = 0;
                break;
            case 10:
                weight = 9;
                break;
            case 11:
                weight = 8;
                break;
            case 12:
                weight = 7;
                break;
            case 13:
                weight = 6;
                break;
            case 14:
                weight = 5;
                break;
            case 15:
                weight = 4;
                break;
            case 16:
                weight = 3;
                break;
            case 17:
                weight = 2;
                break;
            default:
                break;
        }
        return weight;
    }

    // 字母转换为对应数值, 其他字符按数字处理
    private static int getIDCardCharValue(char[] ch, int i) {
        int value = 0;
        switch (ch[i]) {
            case 'A':
                value = 1;
                break;
            case 'B':
                value = 2;
                break;
            case 'C':
                value = 3;
                break;
            case 'D':
                value = 4;
                break;
            case 'E':
                value = 5;
                break;
            case 'F':
                value = 6;
                break;
            case 'G':
                value = 7;
                break;
            case 'H':
                value = 8;
                break;
            case 'I':
                value = 0;
                break;
            case 'J':
                value = 1;
                break;
            case 'K':
                value = 2;
                break;
            case 'L':
                value = 3;
                break;
            case 'M':
                value = 4;
                break;
            case 'N':
                value = 5;
                break;
            case 'O':
                value = 0;
                break;
            case 'P':
                value = 7;
                break;
            case 'Q':
                value = 0;
                break;
            case 'R':
                value = 9;
                break;
            case 'S':
                value = 2;
                break;
            case 'T':
                value = 3;
                break;
            case 'U':
                value = 4;
                break;
            case 'V':
                value = 5;
                break;
            case 'W':
                value = 6;
                break;
            case 'X':
                value = 7;
                break;
            case 'Y':
                value = 8;
                break;
            case 'Z':
                value = 9;
                break;
            default:
                // Digits map to their numeric value by subtracting '0' (48), so '7' gives 7; any
                // other unlisted character gets the result of the same subtraction.
                value = ch[i] - 48;
                break;
        }
        return value;
    }

    /**
     * 将全角字符串转化为半角字符串
     */
    public static String toHalfWidth(final String halfWidthStr) {
        // Only two ranges change. The ideographic space U+3000 (12288) becomes an ASCII space, and
        // the full-width forms U+FF01 to U+FF5E (65281 to 65374) shift down by 65248 to ASCII 33
        // to 126, so '１' (65297) becomes '1' (49). Every other character is kept, and a null input
        // throws.
        char c[] = halfWidthStr.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * 两个数相乘并将结果转为int
     *
     * @param num1 参数1
     * @param num2 参数2
     */
    public static int multiplyAsInt(String num1, String num2) {
        // Multiplies exactly with BigDecimal, then intValue drops the fraction: "12.5" × "100"
        // gives 1250 and "0.015" × "100" gives 1. Null or non-numeric input is caught and gives 0.
        // A product beyond int range is not rejected; BigDecimal.intValue keeps only its low 32
        // bits.
        int result = 0;
        try {
            BigDecimal bigDecimalNum1 = new BigDecimal(num1);
            BigDecimal bigDecimalNum2 = new BigDecimal(num2);
            result = bigDecimalNum1.multiply(bigDecimalNum2).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Stores the chosen net number in PrefsStore under "chooseNetNumber", the key
     * getChooseNetNumber reads; a failure is logged and nothing is stored.
     */
    public static void saveChooseNetNumber(String netNumber) {
        try {
            PrefsStore store = PrefsStore.getInstance(LogUtils.getContext());
            store.putString("chooseNetNumber", netNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getChooseNetNumber() {
        String chooseNetNumber = "";
        try {
            PrefsStore store = PrefsStore.getInstance(LogUtils.getContext());
            // Returns "" when the store throws.
            chooseNetNumber = store.getString("chooseNetNumber");
        } catch (Exception e) {
            e.printStackTrace();
            chooseNetNumber = "";
        }
        return chooseNetNumber;
    }

    /**
     * Parses through BigDecimal, so decimal and exponent forms are accepted and truncated: "12.9"
     * gives 12 and "1E2" gives 100; null or unparsable text gives 0.
     */
    public static int parseIntSafe(String num){
        int result = 0;
        try {
            BigDecimal bigDecimalNum1 = new BigDecimal(num);
            result = bigDecimalNum1.intValue();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * The card-number test compares the start of cardNo with the net number of the GUANG_XI
     * channel.
     */
    public static boolean isGuangxiOrder(String cardNo) throws Exception {
        boolean result = false;
        // Only the exact value "false" turns this off, so a missing config counts as enabled.
        // cardNo must be non-null.
        if (!"false".equals(EtcUtils.getConfig("etc_gx_98_order_info"))
                && cardNo.startsWith(CardHandleClient.EtcChannel.GUANG_XI.getNetNo())) {
            result = true;
        }
        return result;
    }

    private static long lastQuickClickTime;
    /**
     * 1000 ms variant of the same throttle, with its own timestamp lastQuickClickTime.
     */
    public static boolean isRepeatClick1s() {/**前后点击间隔 1 秒 */
        synchronized (EtcUtils.class) {
            boolean flag;
            long curClickTime = System.currentTimeMillis();
            if (Math.abs(curClickTime - lastQuickClickTime) < 1000) {
                flag = true;
            } else {
                flag = false;
                lastQuickClickTime = curClickTime;
            }
            return flag;
        }
    }

    /**
     * Same lookup as getConfig, but passes def as the default instead of null.
     */
    public static String getConfigWithDefault(String key, String def) {
        return PluginConfigHelper.getConfig(key, def);
    }

    /**
     * Validates a charge amount string and shows a toast for the first rule it breaks. Empty or
     * "0" fails. Users listed in etc_small_amount_user_ids skip the numeric checks and pass. Any
     * other value must be below 50000 and a positive multiple of 100: "10000" passes, "50000"
     * fails the maximum, "150" and "50" fail the multiple rule (50 / 100 is 0), and "abc" fails
     * with no toast.
     */
    public static boolean checkChargeAmount(final Context context, final String amount){
        boolean result = true;
        if (TextUtils.isEmpty(amount) || "0".equals(amount)) {
            //等于null 打印提示
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.please_input_charge_amount), Toast.LENGTH_SHORT).show();
                }
            });

            result = false;
        }else{
            try {
                // Checked before parsing, so a listed user passes even with a non-numeric amount.
                if (isSmallAmountUser("etc_small_amount_user_ids")) {
                    return result;
                }

                int amountInt = Integer.parseInt(amount);
                if (amountInt >= 50000) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.charge_amount_exceed_max_value), Toast.LENGTH_SHORT).show();
                        }
                    });
                    result = false;
                } else if (amountInt / 100 > 0 && amountInt % 100 == 0) {
                    result = true;
                } else {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.please_input_charge_amount_integer_multiple), Toast.LENGTH_SHORT).show();
                        }
                    });
                    result = false;
                }

            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = false;
            }

        }
        return result;
    }

    /**
     * Compares the current user's id, as a decimal string, with each entry of a comma-separated
     * config list. A match must be exact: "101,202" matches user 202, but an entry " 202" with a
     * space does not. A null profile throws inside the try, leaving the id empty and the result
     * false; an empty list also gives false.
     */
    private static boolean isSmallAmountUser(String key){
        boolean result = false;
        String curUserId = "";
        try{
            curUserId = String.valueOf(HostServiceClient.getInstance().getUserProfile().id);
        }catch (Exception e){
            e.printStackTrace();
        }
        String userIds = EtcUtils.getConfigWithDefault(key, "");
        if(TextUtils.isEmpty(curUserId)
                || TextUtils.isEmpty(userIds)){
            return result;
        }

        String[] ids =  userIds.split(",");

        for(int i=0; i<ids.length; i++){

           if(curUserId.equals(ids[i])){
               result = true;
               break;
           }
        }
        return result;
    }

    /**
     * Prefix check against the GUANG_DONG channel's net number; a null card number gives false.
     */
    public static boolean isGuangdongCard(String cardNo){
        boolean result = false;
        if(cardNo != null
                && cardNo.startsWith(CardHandleClient.EtcChannel.GUANG_DONG.getNetNo())){
            result = true;
        }

        return result;
    }
}
