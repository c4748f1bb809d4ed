/*
 * Activity base that reports page resume and pause events to PageReporter and hides the soft
 * keyboard whenever the page pauses. Subclasses identify the page by overriding the id, name,
 * class name and report parameter getters.
 */
package com.solnorix.plugincommons.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solnorix.plugin.reporter.page.PageReporter;

import java.util.HashMap;

/**
 * Activity基类，加入页面统计上报
 */
public abstract class BaseManagerActivity extends BaseUtilsActivity {

    @Override
    protected void onResume() {
        super.onResume();
        PageReporter.onPageResume(getPageId(), getPageName(), getPageClassName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageReporter.onPagePause(getPageId(), getPageName(), getPageClassName(), getReportParams());
        hideKeyboard();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Only a focused view gives a window token to pass, so with no focus nothing is hidden.
        View view = getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Defaults are an empty name and id and null params; only the class name has a real default.
     */
    protected String getPageName() {
        return "";
    }

    protected String getPageId() {
        return "";
    }

    protected String getPageClassName() {
        return this.getClass().getName();
    }

    protected HashMap<String, String> getReportParams() {
        return null;
    }
}
