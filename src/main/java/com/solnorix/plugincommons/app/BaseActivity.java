/*
 * Base activity that builds each page in a fixed order: window features, decor background,
 * restored state, content view with optional status bar tint, title bar wiring, then the
 * onInitViews and onInitData hooks. Subclasses supply the layout and title resources. They may
 * override hooks to change window features, status bar color or how content is set. A connectivity
 * broadcast receiver is registered in onResume and unregistered in onPause, and it shows or hides
 * any view with the no_network_tip id. The title bar's left button finishes the page through
 * finishPage.
 */
package com.solnorix.plugincommons.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.solnorix.plugin.admin.commons.ResourceIds;
import com.solnorix.plugincommons.widget.titlebar.BaseTitleBar;
import com.solnorix.plugincommons.widget.titlebar.TitleBarView;
import com.solnorix.utils.Logger;
import com.solnorix.utils.display.DisplayUtils;
import com.solnorix.utils.network.NetworkUtils;

/**
 * Activity基类，加入无网络提示控件的通用处理
 */
public abstract class BaseActivity extends BaseManagerActivity implements BaseTitleBar.ButtonClickListener {

    protected TitleBarView titleBar;

    private NetworkStateReceiver networkReceiver;

    /**
     * Looks the tip view up on every broadcast, so pages whose layout lacks that view are left
     * untouched.
     */
    private static class NetworkStateReceiver extends BroadcastReceiver {
        private Activity activity;

        public NetworkStateReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                View noNetworkTipView = activity.findViewById(ResourceIds.IdRes.no_network_tip);
                if (noNetworkTipView != null) {
                    if (!NetworkUtils.isConnected(context)) {
                        noNetworkTipView.setVisibility(View.VISIBLE);
                    } else {
                        noNetworkTipView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Logger.error("NetstatsReceiver", e.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //创建无网络提示接收器
        networkReceiver = new NetworkStateReceiver(this);

        // Window features must be requested before any setContentView call, so this loop has to
        // stay ahead of the content setup below.
        int[] features = getWindowFeatures();
        for (int feature : features) {
            requestWindowFeature(feature);
        }

        Window window = getWindow();
        // Painted before content is set, so this color shows wherever the layout is transparent.
        window.getDecorView().setBackgroundColor(getResources().getColor(ResourceIds.ColorIds.mc3));

        // State is restored before usePlainContentView and before the content is set.
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }

        // When usePlainContentView returns false (the default), the layout is inflated here so a status bar
        // tint and top margin can be applied. Returning true uses a plain setContentView.
        if (!usePlainContentView()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // getStatusBarColor supplies a color string for Color.parseColor. An empty value skips
            // tinting, and a malformed one throws IllegalArgumentException.
            String statusBarColor = getStatusBarColor();
            if (!TextUtils.isEmpty(statusBarColor)) {
                int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
                // The tint needs KitKat's translucent status flag; on older versions, or when the
                // status bar height is 0, the layout is set without a top margin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarHeight > 0) {
                    setStatusBarTranslucent(true);
                    StatusBarTintManager statusBarTintManager = new StatusBarTintManager(this);
                    statusBarTintManager.setStatusBarTintEnabled(true);
                    int color = Color.parseColor(statusBarColor);
                    statusBarTintManager.setStatusBarTintColor(color);

                    // With a translucent status bar the window draws under it, so a top margin of
                    // the status bar height keeps content below the tinted area.
                    layoutParams.setMargins(0, statusBarHeight, 0, 0);
                }
            }
            // Inflating with a null parent ignores the root's own layout attributes; the params
            // built above are used instead.
            View contentView = LayoutInflater.from(this).inflate(getLayoutResId(), null);
            setContentView(contentView, layoutParams);
        } else {
            setContentView(getLayoutResId());
        }

        // Layouts without a title_bar view skip this block.
        titleBar = (TitleBarView) findViewById(ResourceIds.IdRes.title_bar);
        if (titleBar != null) {
            titleBar.setOnBtnClickListener(this);
            titleBar.setLeftBtnCompoundDrawablePadding(15);
            titleBar.setLeftBtnCompoundDrawables(getResources().getDrawable(ResourceIds.DrawableIds.icon_nav_arrow_back), null, null, null);
            // A title resource id of 0 or below leaves the title text as the layout sets it.
            if (getTitleResId() > 0) {
                titleBar.setTitleText(getString(getTitleResId()));
            }
        }

        // Both hooks run after the content and title bar exist, views first, then data.
        onInitViews();
        onInitData();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setStatusBarTranslucent(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Sets or clears only the translucent status bit and writes the attributes back, keeping
        // all other window flags.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected String getStatusBarColor() {
        return getString(ResourceIds.StringIds.bg_status_bar);
    }

    protected boolean usePlainContentView() {
        return false;
    }

    /**
     * Each returned feature is requested in onCreate; an override replaces this list, so it must
     * include FEATURE_NO_TITLE to keep the title hidden.
     */
    protected int[] getWindowFeatures() {
        return new int[]{Window.FEATURE_NO_TITLE};//去掉标题栏
    }

    protected void onInitViews() {
    }

    protected void onInitData() {
    }

    /**
     * Called from onLeftBtnClick; override to change what the back button does.
     */
    protected void finishPage() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregister in onPause, so the receiver is active only between resume and
        // pause.
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }

    @StringRes
    protected abstract int getTitleResId();

    @LayoutRes
    protected abstract int getLayoutResId();

    @Override
    public void onLeftBtnClick(View view) {
        finishPage();
    }

    @Override
    public void onRightBtnClick(View view) {

    }

    /**
     * Override this method if you want handle state restore logic, state will be restored before onInitViews being called
     *
     * @param savedInstanceState state from {@link #onSaveInstanceState(Bundle)}
     */
    protected void onRestoreState(Bundle savedInstanceState) {

    }
}
