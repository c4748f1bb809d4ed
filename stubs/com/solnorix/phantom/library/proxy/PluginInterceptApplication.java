// Stand-in for the phantom plug-in framework's PluginInterceptApplication: the plug-in's
// Application, run as the process application.
package com.solnorix.phantom.library.proxy;

import android.app.Application;

public class PluginInterceptApplication extends Application {
}
