/*
 * Fragment that returns a bare FrameLayout from onCreateView and inflates its real layout only
 * once it has a view and is visible. Visibility arrives through setUserVisibleHint from pagers or
 * through onHiddenChanged from show and hide transactions, and both reach lazyLoadIfNeeded through
 * onVisible. The container and inflated content are kept across view recreations, and each
 * onCreateView re-arms the load, so the hooks run again on the same content view.
 */
package com.solnorix.plugin.admin.commons.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnorix.utils.Logger;

/**
 * 懒加载fragment
 * 适用于使用ViewPager和FragmentTabHost等控制多个Fragment切换显示且希望预先加载Adapter中的多个Fragment的情况
 */
public abstract class BaseLazyFragment extends Fragment {

    /**
     * 当初始化界面时会查用这个参数{@link #lazyLoadIfNeeded()}检查是否需要预加载状态
     */
    private boolean visibleToUser;

    /**
     * Set in onCreateView and never cleared.
     */
    private boolean viewCreated;

    private String className = this.getClass().getName();
    private ViewGroup container;
    /**
     * Null until the first load; later loads reuse it.
     */
    private View contentView;

    /**
     * 是否需要懒加载
     */
    private boolean needsLoad = true;

    private boolean fragmentReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logWarning("BaseLazyFragment", "onCreateView  " + className);
        needsLoad = true;
        viewCreated = true;
        fragmentReady = true;
        // A tab host that attaches and detaches fragments sends no hint: the fragment's own hint counts
        visibleToUser = getUserVisibleHint();
        ViewGroup containerViewGroup = ensureContainer();
        lazyLoadIfNeeded();
        return containerViewGroup;
    }

    /**
     * Creates the FrameLayout once and reuses it; the optional outer container shows only until
     * the first load, when inflateContentView removes it.
     */
    private ViewGroup ensureContainer() {
        if (container == null) {
            container = new FrameLayout(getActivity());
            ViewGroup outerView = createOuterContainer();
            if (outerView != null) {
                container.addView(outerView);
            }
        }
        return container;
    }

    /**
     * 外层UI，子类可以重写
     *
     * @return 外层UI，返回null的时候只使用默认的FrameLayout
     */
    protected ViewGroup createOuterContainer() {
        return null;
    }

    /**
     * Final, so subclasses react through onVisible and onInvisible. A hint that arrives before
     * onCreateView does not load, because viewCreated is still false, and onCreateView re-reads
     * the hint.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            this.visibleToUser = true;
            onVisible();
            if (fragmentReady) {
            }
        } else {
            this.visibleToUser = false;
            onInvisible();
            if (fragmentReady) {
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            this.visibleToUser = true;
            onVisible();
        } else {
            this.visibleToUser = false;
            onInvisible();
        }
    }

    /**
     * 当前Fragment对用户可见时调用 (lazy load)
     */
    protected void onVisible() {
        lazyLoadIfNeeded();
    }

    /**
     * 当前Fragment对用户不可见时调用
     */
    protected void onInvisible() {
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * 当前Fragment对用户可见时进行懒加载
     */
    private void lazyLoadIfNeeded() {
        // Loading needs all three conditions.
        if (!viewCreated || !visibleToUser || !needsLoad) {
            return;
        }
        Logger.logWarning("BaseLazyFragment", "lazyLoad " + className);

        // Cleared before the hooks run, so a visibility change raised from them does not load a
        // second time.
        needsLoad = false;
        inflateContentView();
        onViewInflated(contentView);
        bindListeners();
        initViews();
    }

    /**
     * inflate 内容的 View
     */
    private void inflateContentView() {
        // Inflating with a null root drops the layout root's own params, so MATCH_PARENT params
        // are applied here; removeAllViews first discards the outer container.
        Logger.logWarning("BaseLazyFragment", "lazyInflatRealViewsIfNeeded " + className);

        if (contentView == null) {
            contentView = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null);
            container.removeAllViews();
            container.addView(contentView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 当内容的 View 被 inflate 之后调用
     *
     * @param view
     */
    protected void onViewInflated(View view) {
    }

    protected void bindListeners() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public abstract int getLayoutId();

    /**
     * 当内容的 View 被 inflate 之后调用
     */
    protected abstract void initViews();

}
