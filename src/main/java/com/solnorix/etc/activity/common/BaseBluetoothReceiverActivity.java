/*
 * Registers the shared Bluetooth and OBU-disconnect receiver once the page is built and removes it
 * after the base teardown.
 */
package com.solnorix.etc.activity.common;

import android.os.Bundle;

/**
 * 注册了bluetooth广播的父类Activity
 */
public abstract class BaseBluetoothReceiverActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBluetoothReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBluetoothReceiver();
    }
}
