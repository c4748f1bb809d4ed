/*
 * Adds showTip to the plugin intercept activity; it shows a toast through ToastManager and skips
 * null or empty text.
 */
package com.solnorix.plugincommons.app;

import android.text.TextUtils;

import com.solnorix.ui.toast.ToastManager;
import com.solnorix.phantom.library.proxy.PluginInterceptActivity;

/**
 * Activity基类，加入提示信息显示功能
 */
public abstract class BaseUtilsActivity extends PluginInterceptActivity{

    protected void showTip(CharSequence tip) {
        if (!TextUtils.isEmpty(tip)) {
            ToastManager.getInstance().show(tip);
        }
    }
}
