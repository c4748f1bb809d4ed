/*
 * Turns an amount written in yuan, taken from any object's string form, into a whole-fen string by
 * moving the decimal point two places. It then strips leading zeros, so zero amounts come out as
 * "0". Extra decimal places are cut off, not rounded.
 */
package com.solnorix.etc.utils;

/**
 * 通用金额样式化
 * 单位是分
 */
public final class MoneyFormatter {

    //函数格式化金额,单位是分
    public static String formatAmount(Object obj) {
        if (obj == null) {
            return "0";
        }

        String amt = obj.toString();
        StringBuilder dest = new StringBuilder();
        if (amt == null || amt.trim().length() <= 0 || "null".equalsIgnoreCase(amt)) {
            dest.append('0');
        } else {
            //判断是否为小数点
            int pos = amt.indexOf('.');
            // Only pos > 0 counts as a decimal point, so a string that starts with '.', such as
            // ".5", takes the integer branch and becomes ".500". Examples: "12" gives "1200", "1."
            // gives "100", "0.5" gives "50", "3.456" gives "345", and "0.05" gives "05" and then
            // "5".
            if (pos > 0) {
                int len = amt.length();
                if (len == pos + 1) {//没有小数,如 1.
                    String i = amt.substring(0, pos);
                    dest.append("0".equals(i) ? "" : i).append("00");
                } else if ((len == pos + 2)
                        ) {//一位小数,如 xx.1
                    String i = amt.substring(0, pos);
                    dest.append("0".equals(i) ? "" : i)
                            .append(amt.substring(pos + 1, pos + 2)).append('0');
                } else if (len == pos + 3) {//两位小数,如 xx.12
                    String i = amt.substring(0, pos);
                    dest.append("0".equals(i) ? "" : i)
                            .append(amt.substring(pos + 1, pos + 3));
                } else {//多于两位小数,只取其2位小数,如 xx.123
                    String i = amt.substring(0, pos);
                    dest.append("0".equals(i) ? "" : i)
                            .append(amt.substring(pos + 1, pos + 3));
                }
            } else {//整数元全加00
                dest.append(amt).append("00");
            }
        }

        amt = stripLeadingZeros(dest.toString());
        if (amt == null || amt.trim().length() <= 0 || amt.trim().equalsIgnoreCase("null")) {
            amt = "0";
        }

        return amt;
    }


    /**
     * Returns the text from the first character that is not '0', so "0050" gives "50". All zeros,
     * null, blank or "null" give "", which formatAmount then turns into "0".
     */
    public static String stripLeadingZeros(String value) {
        String stripLeadingZeros = "";
        if (value == null || value.trim().length() <= 0 || value.trim().equalsIgnoreCase("null")) {
            stripLeadingZeros = "";
        } else {
            try {

                for (int i = 0; i < value.length(); i++) {
                    if (value.charAt(i) != '0') {
                        return value.substring(i);
                    }
                }

                return stripLeadingZeros;
            } catch (Exception e) {
            }
        }
        return stripLeadingZeros;
    }
}
