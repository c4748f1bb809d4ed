// Stand-in for the phantom plug-in framework's PluginInterceptService: the base of plug-in services.
package com.solnorix.phantom.library.proxy;

import android.app.Service;

public abstract class PluginInterceptService extends Service {
}
