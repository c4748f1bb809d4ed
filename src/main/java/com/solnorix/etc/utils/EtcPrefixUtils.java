/*
 * Decides whether a user name begins with the prefix "etc", either for a name passed in or for the
 * current host user.
 */
package com.solnorix.etc.utils;

import android.text.TextUtils;

/**
 * 用于判断etc功能
 */

public class EtcPrefixUtils {


    private static boolean startsWithIgnoreCase(String currentUserName, String etc) {
        boolean result = false;
        if(!TextUtils.isEmpty(currentUserName)) {
            // Only an all-lower or all-upper prefix matches, so "Etc01" gives false; null or empty
            // names also give false.
            result = currentUserName.startsWith(etc.toLowerCase()) || currentUserName.startsWith(etc.toUpperCase());
        }
        return result;
    }

    public static boolean hasEtcPrefix(String userName){
        return startsWithIgnoreCase(userName, "etc");
    }


    public static boolean isCurrentUserEtc(){
        return hasEtcPrefix(CurrentUser.getCurrentUserName());
    }
}
