/*
 * Activity built on PluginInterceptActivity that, on creation, shows the check-history list item
 * layout as its whole screen.
 */
package com.solnorix.etc.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.solnorix.phantom.library.proxy.PluginInterceptActivity;
import com.solnorix.phantom.plugin.etcmanager.R;

public class TestActivity extends PluginInterceptActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_item_check_history);
    }
}
