/*
 * Binds to the service named by the intent's action and package, and keeps the resulting interface
 * in a static field shared by every instance; readers fetch it through getService. bind clears the
 * field first, and it is set again only when the connection callback runs. That callback also runs
 * device setup with a Bundle holding workMode 1. Until it runs, getService throws.
 */
package com.solnorix.etcobureader.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class UmsServiceBinder {
    /**
     * Null until a connection arrives; the empty onServiceDisconnected leaves it set after a
     * disconnect.
     */
    private static com.ums.upos.uapi.a.a service = null;

    public void bind(Context context) {
        Intent t9Intent = new Intent();
        t9Intent.setAction("com.ums.upos.uservice");
        t9Intent.setPackage("com.ums.upos.uapi");
        service = null;
        // The boolean from bindService is not used, so a failed bind shows up only as getService
        // throwing later.
        if (context.getApplicationContext().bindService(t9Intent,
                new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }

                    @Override
                    public void onServiceConnected(ComponentName name,
                                                   IBinder iservice) {
                        service = com.ums.upos.uapi.a.a.a_2.a(iservice);
                        initDevice();

                    }
                }, Context.BIND_AUTO_CREATE)) {

        }
    }

    static com.ums.upos.uapi.a.a getService() throws Exception {
        if (service == null) {
            throw new Exception("Verifone Bind Service fail");
        }
        return service;
    }

    private int initDevice() {
        int ret = -1;
        Bundle params = new Bundle();
        params.putInt("workMode", 1);
        try {
            // The return code is logged and returned, and onServiceConnected ignores it.
            ret = service.a(params, "99999998");
            Log.i(UmsServiceBinder.class.getSimpleName(), "ret:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
