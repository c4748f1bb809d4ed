// Stand-in for the maker's Validator: the same rules as MobileValidator.
package com.solnorix.utils;

import com.solnorix.utils.validator.MobileValidator;

public final class Validator {

    private Validator() {
    }

    public static boolean isIdCard(String text) {
        return MobileValidator.isValidIdCard(text);
    }

    public static boolean isMobilePhone(String text) {
        return MobileValidator.isMobileNumber(text);
    }
}
