/*
 * Reads the host's current user profile through HostServiceClient on each call and returns its
 * name or id, falling back to "" or 0 when the profile is null.
 */
package com.solnorix.etc.utils;

import com.solnorix.plugin.admin.commons.bean.AdminUserProfile;
import com.solnorix.plugin.admin.commons.osgi.HostServiceClient;

/**
 * Description: get current userName profile from host
 */

public class CurrentUser {

    public static String getCurrentUserName() {
        String result = "";
        AdminUserProfile profile = HostServiceClient.getInstance().getUserProfile();
        if(profile!=null){
            result = profile.userName;
        }
        return result;
    }

    public static long getCurrentUserId() {

        // 0 doubles as the no-profile value, so a caller cannot tell it apart from a real id of 0.
        long result = 0;
        AdminUserProfile profile = HostServiceClient.getInstance().getUserProfile();
        if(profile!=null){
            result = profile.id;
        }
        return result;
    }
}
