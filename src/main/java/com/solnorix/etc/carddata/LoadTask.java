package com.solnorix.etc.carddata;

import android.app.Activity;

/**
 * Shanxi card-file write request: random and file data in, the write APDU out. It is sent as ApplyTask is, also
 * with no request path.
 */
public class LoadTask extends ApplyTask {

    public LoadTask(Activity activity) {
        super(activity);
    }
}
