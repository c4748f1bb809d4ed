// Stand-in for the Phantom plug-in framework's service base (com.solnorix.phantom.library.proxy): a plain Service.
package com.solnorix.phantom.library.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PluginInterceptService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
