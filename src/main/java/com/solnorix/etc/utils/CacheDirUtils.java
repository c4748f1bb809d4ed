package com.solnorix.etc.utils;

import android.content.Context;

import java.io.File;

/**
 * Named folder under the app's cache directory, created when missing.
 */
public final class CacheDirUtils {

    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
