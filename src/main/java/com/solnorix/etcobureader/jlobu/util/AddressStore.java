/*
 * Reads the saved device address from the app's private preferences file, caching the
 * SharedPreferences obtained from the first context passed in.
 */
package com.solnorix.etcobureader.jlobu.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AddressStore {
    private static AddressStore instance = null;

    private SharedPreferences preferences;
    private String prefsName = "my_infos";

    public static AddressStore getInstance(){
        if(instance==null){
            instance = new AddressStore();
        }

        return instance;
    }

    public SharedPreferences getPreferences(Context context){
        if(preferences==null){
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public static String getSavedAddress(Context context){
        // Returns an empty string when no address has been stored under the key.
        return getInstance().getPreferences(context).getString("saved_address", "");
    }
}
