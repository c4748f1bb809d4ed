/*
 * Stores in the shared CacheStore, under the key readCardWay, whether cards are read over NFC or
 * through an OBU reader. Other code can then ask which way is active.
 */
package com.solnorix.etc.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.storage.cache.CacheStore;
import com.solnorix.etc.reader.ObuReaderManager;
import com.solnorix.etc.vfj.CardHandleClient;

public final class CardReadWayHelper {

    public static void initCardReader(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ObuReaderManager.getInstance(context).releaseReader();
        }
        // A failure to clear the card channel is printed and ignored, so the NFC mode below is
        // still stored.
        try {
            CardHandleClient.getInstance(context).setCardChannel(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CacheStore.put("readCardWay", "readCardWayByNFC");
    }

    public static void useObuReadWay() {
        CacheStore.put("readCardWay", "readCardWayByObu");
    }

    public static boolean isObuReadWay() {
        return CacheStore.getObject("readCardWay") != null && CacheStore.getObject("readCardWay").equals("readCardWayByObu");
    }
}
