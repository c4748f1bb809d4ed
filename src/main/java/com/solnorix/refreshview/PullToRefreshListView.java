/*
 * The header follows touch events and the footer follows scroll callbacks. A press that lands
 * while the first row shows records a start point. Each move then sets the header's top padding
 * and its pull or release state. On release, the list either starts a refresh through
 * setLoading(true) and onRefresh, or slides the header back. When the last row shows, onScroll
 * reveals the footer and calls onLoadMore. Both paths share the loading flag, so a running refresh
 * or load blocks the other until setLoading(false) clears it.
 */
package com.solnorix.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView with a pull-down header that starts a refresh and a footer that loads more once the
 * last row shows. setLoading(false) ends a running refresh or load.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

  public enum Mode {
    PULL_UP, PULL_DOWN
  }

  public interface OnRefreshListener {
    void onRefresh();

    void onLoadMore();
  }

  private LoadingLayout headerView;
  private LoadingLayout footerView;
  private OnRefreshListener onRefreshListener;
  private boolean loading;
  private boolean loadMoreEnable = true;
  private boolean releaseToRefresh;
  /**
   * The value -1 means no pull is being tracked in this gesture. A real start point is only stored
   * when the press lands while the first row is visible.
   */
  private float startY = -1;

  public PullToRefreshListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Both loading views must exist before any touch or scroll arrives, because setLoading,
    // onTouchEvent and onScroll use them directly.
    setHeadView(new DefaultLoadingLayout(context, Mode.PULL_DOWN));
    setFooterView(new DefaultLoadingLayout(context, Mode.PULL_UP));
    setOnScrollListener(this);
  }

  public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
    this.onRefreshListener = onRefreshListener;
  }

  public void setHeadView(LoadingLayout layout) {
    // The old header is removed first, so only one header row is present. Passing false to
    // addHeaderView keeps that row from being selectable.
    if (headerView != null) {
      removeHeaderView(headerView);
    }
    headerView = layout;
    addHeaderView(layout, null, false);
  }

  public void setFooterView(LoadingLayout layout) {
    if (footerView != null) {
      removeFooterView(footerView);
    }
    footerView = layout;
    addFooterView(layout, null, false);
  }

  public LoadingLayout getHeaderView() {
    return headerView;
  }

  public LoadingLayout getFooterView() {
    return footerView;
  }

  /**
   * Turning loading on pins the header fully open with zero padding. Turning it off resets the
   * header and reapplies the current load-more setting, which also returns the footer from its
   * loading state.
   */
  public void setLoading(boolean isLoading) {
    loading = isLoading;
    if (isLoading) {
      headerView.setPadding(0, 0, 0, 0);
      headerView.onRefreshing();
    } else {
      headerView.onReset();
      headerView.setInitialPadding();
      setLoadMoreEnable(loadMoreEnable);
    }
  }

  public void setLoadMoreEnable(boolean isEnable) {
    loadMoreEnable = isEnable;
    if (isEnable) {
      footerView.onReset();
      footerView.setInitialPadding();
    } else {
      // With load-more off, the footer stays visible in its no-more-data state instead of hiding.
      footerView.setPadding(0, 0, 0, 0);
      footerView.onNoMoreData();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
        break;
      case MotionEvent.ACTION_MOVE:
        if (startY >= 0 && !loading) {
          int height = headerView.getContentHeight();
          // The pull is half the finger's travel, and the integer division drops the remainder.
          // For example, a 300 px drag gives 150; with a 120 px header that is padding 30,
          // onPull(1.25) and release-to-refresh. A 200 px drag gives 100, padding -20 and the pull
          // state.
          int pulled = (int) (ev.getY() - startY) / 2;
          // Upward moves leave the header where it is.
          if (pulled > 0) {
            headerView.setPadding(0, pulled - height, 0, 0);
            // This guard avoids dividing by zero when the header's content height is 0.
            headerView.onPull(height > 0 ? (float) pulled / height : 0);
            releaseToRefresh = pulled >= height;
            if (releaseToRefresh) {
              headerView.onReleaseToRefresh();
            } else {
              headerView.onPullToRefresh();
            }
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      // A cancel is handled like a lift.
      case MotionEvent.ACTION_CANCEL:
        if (startY >= 0 && !loading) {
          if (releaseToRefresh) {
            setLoading(true);
            if (onRefreshListener != null) {
              onRefreshListener.onRefresh();
            }
          } else {
            headerView.setInitialPadding();
          }
        }
        // Both values are cleared on every lift or cancel, so the next gesture starts without an
        // old start point.
        releaseToRefresh = false;
        startY = -1;
        break;
    }
    // The event still goes to ListView, so normal scrolling keeps working during a pull.
    return super.onTouchEvent(ev);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Header and footer are rows too, so more than 2 means there is data.
    if (loadMoreEnable && !loading && totalItemCount > 2
        && firstVisibleItem + visibleItemCount == totalItemCount) {
      // onScroll keeps firing while the last row shows. Setting loading here stops repeated
      // onLoadMore calls until setLoading(false).
      loading = true;
      footerView.setPadding(0, 0, 0, 0);
      footerView.onRefreshing();
      if (onRefreshListener != null) {
        onRefreshListener.onLoadMore();
      }
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }
}
