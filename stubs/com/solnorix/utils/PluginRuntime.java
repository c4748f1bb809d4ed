// Stand-in for the maker's PluginRuntime: the plug-in's Context (the one LogUtils holds).
package com.solnorix.utils;

import android.content.Context;

public final class PluginRuntime {

    private PluginRuntime() {
    }

    public static Context getContext() {
        return LogUtils.getContext();
    }
}
