// Stand-in for the maker's validators (MobileValidator): mainland mobile numbers and resident ID numbers.
package com.solnorix.utils.validator;

import java.util.regex.Pattern;

public final class MobileValidator {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern ID_15 = Pattern.compile("^\\d{15}$");
    private static final Pattern ID_18 = Pattern.compile("^\\d{17}[\\dXx]$");
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private MobileValidator() {
    }

    public static boolean isMobileNumber(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }

    public static boolean isMobile(String text) {
        return isMobileNumber(text);
    }

    public static boolean isValidMobile(String text) {
        return isMobileNumber(text);
    }

    /** 15 digits, or 17 digits and the GB 11643 check character. */
    public static boolean isValidIdCard(String text) {
        if (text == null) {
            return false;
        }
        if (ID_15.matcher(text).matches()) {
            return true;
        }
        if (!ID_18.matcher(text).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (text.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(text.charAt(17));
    }

    public static boolean isIdCard(String text) {
        return isValidIdCard(text);
    }
}
