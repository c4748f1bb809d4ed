/*
 * Hint bar that listens for connectivity broadcasts while attached. When the device goes offline
 * it shows itself with a no-network message and a detail button, and it hides itself when
 * connectivity returns. onAttachedToWindow registers the receiver when canRegister is set, and
 * onDetachedFromWindow always unregisters it.
 */
package com.solnorix.plugincommons.widget.titlebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnorix.plugin.admin.commons.ResourceIds;
import com.solnorix.utils.Logger;
import com.solnorix.utils.display.DisplayUtils;
import com.solnorix.utils.network.NetworkUtils;

public class NetworkHintWidget extends FrameLayout {
    private TextView hintText;
    private TextView detailButton;
    private NetworkReceiver receiver;
    /**
     * Read only in onAttachedToWindow, so a change takes effect at the next attach; true by
     * default.
     */
    private boolean canRegister;

    public NetworkHintWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkHintWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        receiver = null;
        canRegister = true;
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(
                ResourceIds.LayoutIds.wlqq_widget_network_hint, this);
        hintText = (TextView) findViewById(ResourceIds.IdRes.hint_text);
        detailButton = (TextView) findViewById(ResourceIds.IdRes.detail_btn);
        detailButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        setBackgroundColor(getResources().getColor(ResourceIds.ColorIds.listpress));
    }

    public void setCanRegister(boolean canRegister) {
        this.canRegister = canRegister;
    }

    public void setHintText(CharSequence hint) {
        hintText.setText(hint);
    }

    public void setDetailBtnVisibility(int visibility) {
        detailButton.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 40 dp converted to pixels for the current screen density.
        setMinimumHeight(DisplayUtils.dpToPx(getContext(), 40));
        if (canRegister) {
            registerNetworkReceiver();
        } else {
            // With canRegister false, attaching drops a receiver left from an earlier registration
            // instead of adding one.
            unregisterNetworkReceiver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterNetworkReceiver();
    }

    /**
     * Inner class so it can toggle this widget directly; exceptions while checking the network are
     * printed and swallowed so a broadcast cannot crash the view.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!NetworkUtils.isConnected(context)) {
                    Logger.debug("NetworkHintWidget", "无网络");
                    NetworkHintWidget.this.setVisibility(View.VISIBLE);
                    NetworkHintWidget.this.setDetailBtnVisibility(View.VISIBLE);
                    NetworkHintWidget.this.setHintText(context.getString(ResourceIds.StringIds.no_network_tip));
                } else {
                    Logger.debug("NetworkHintWidget", "有网络");
                    NetworkHintWidget.this.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerNetworkReceiver() {
        // Reuses a kept receiver or creates one. A failed register is printed and still leaves
        // receiver non-null, so the later unregister attempt is made and its exception caught too.
        if (receiver == null) {
            receiver = new NetworkReceiver();
        }
        try {
            getContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterNetworkReceiver() {
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared after unregistering so the next attach builds a fresh receiver and a second
            // unregister does nothing.
            receiver = null;
        }
    }
}
