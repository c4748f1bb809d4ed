// Stand-in for the phantom plug-in framework's PluginInterceptActivity: the base of every plug-in
// page, a support FragmentActivity run directly (no host proxy).
package com.solnorix.phantom.library.proxy;

import android.support.v4.app.FragmentActivity;

public class PluginInterceptActivity extends FragmentActivity {

    protected String getLogTag() {
        return getClass().getSimpleName();
    }
}
