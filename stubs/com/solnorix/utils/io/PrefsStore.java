// Stand-in for the maker's PrefsStore: string settings in SharedPreferences.
package com.solnorix.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

    private static PrefsStore sInstance;

    private final SharedPreferences preferences;

    private PrefsStore(Context context) {
        preferences = context.getSharedPreferences("prefs_store", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefsStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String get(String key) {
        return getString(key);
    }

    public void put(String key, String value) {
        putString(key, value);
    }
}
