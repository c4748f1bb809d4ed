/*
 * Picks the first page of an ETC flow. Supported device models go straight to ReadCardActivity.
 * Other devices go to ChooseObuActivity until an "ObuDevice" value is stored, and after that to
 * EtcBluetoothReadCardActivity. The chosen page receives the action that was passed in.
 */
package com.solnorix.etc.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.solnorix.etc.activity.common.ChooseObuActivity;
import com.solnorix.etc.activity.common.EtcBluetoothReadCardActivity;
import com.solnorix.etc.activity.common.ReadCardActivity;
import com.solnorix.etcobureader.reader.DeviceModelChecker;

public final class ActivityLauncher {

    // 判断设备能否完成 ETC 操作，并启动对应的页面
    public static void launch(Activity activity, String action) {
        Intent intent;
        if (DeviceModelChecker.isSupported()) {
            intent = new Intent(activity, ReadCardActivity.class);
        } else {
            if (TextUtils.isEmpty(CacheStore.get("ObuDevice"))) {
                intent = new Intent(activity, ChooseObuActivity.class);
            } else {
                intent = new Intent(activity, EtcBluetoothReadCardActivity.class);
            }
        }
        intent.setAction(action);
        activity.startActivity(intent);
    }
}
