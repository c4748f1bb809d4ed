/*
 * Stacks a PullToRefreshListView with three full-size overlays in a FrameLayout and shows one
 * state at a time: list, empty, error or first-in. The empty, error and default first-in views are
 * inflated lazily when first needed and added as match-parent children. setViewByStatus is the
 * single switch that shows the wanted view and hides the others; setLoading and the reload clicks
 * route through it. The remaining methods forward list settings to the inner list view or fill
 * text and images into the default overlays.
 */
package com.solnorix.refreshview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnorix.common.wiget.WidgetR;

public class ListViewWrap extends FrameLayout {

  public enum Status {
    FIRSTI_IN_VIEW, EMPTY_VIEW, ERROR_VIEW, LIST_VIEW
  }

  private View emptyView;
  private View errorView;
  private View firstInView;
  private LayoutInflater inflater;
  private Context context;

  private PullToRefreshListView listView;


  /**
   * Kept so the reload and empty-view clicks can check whether any data exists.
   */
  private ListAdapter adapter;

  /** 下来刷新、上拉加载更多事件 **/
  public void setOnRefreshListener(PullToRefreshListView.OnRefreshListener onRefreshListener) {
    listView.setOnRefreshListener(onRefreshListener);
  }

  public PullToRefreshListView getListView() {
    return listView;
  }

  /*** setLoading 为true时展示列表，否则展示初次进入的视图 ***/
  public void setLoading(boolean isLoading) {
    // true maps to LIST_VIEW and false to FIRSTI_IN_VIEW; the view switch happens before the flag
    // is passed to the list view.
    if (isLoading) {
      setViewByStatus(Status.LIST_VIEW);
    }
    else {
      setViewByStatus(Status.FIRSTI_IN_VIEW);
    }
    listView.setLoading(isLoading);
  }

  /*** setAdapter 设置listview的adapter ***/
  public void setAdapter(ListAdapter adapter) {
    this.adapter = adapter;
    listView.setAdapter(adapter);
  }

  /*** setFistInView 设置初次进入的view **/
  public void setFistInView(View view) {
    // The old view is removed only when a replacement is given, so passing null leaves the current
    // first-in view in place.
    if (firstInView != null && view != null) {
      removeView(firstInView);
    }
    if (view != null) {
      addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      // The new view starts hidden and appears only when FIRSTI_IN_VIEW is shown; once stored,
      // ensureFirstInView no longer inflates the default layout.
      firstInView = view;
      firstInView.setVisibility(View.GONE);
    }
  }


  /*** setOnItemClickListener 设置listview item 的点击事件 **/
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    listView.setOnItemClickListener(listener);
  }


  /** 根据状态，设置不同的显示界面 **/
  public void setViewByStatus(Status status) {
    switch (status) {
      case LIST_VIEW:
        showListView();
        break;
      case EMPTY_VIEW:
        showEmptyView();
        break;
      case ERROR_VIEW:
        showErrorView();
        break;
      case FIRSTI_IN_VIEW:
        showFirstInView();
        break;
    }
  }

  /*** showListView 展示列表 ***/
  private void showListView() {
    // Each visibility is written only when it differs, and absent overlays are skipped rather than
    // created.
    if (listView.getVisibility() != View.VISIBLE) {
      listView.setVisibility(View.VISIBLE);
    }
    if (emptyView != null) {
      if (emptyView.getVisibility() != View.GONE) {
        emptyView.setVisibility(View.GONE);
      }
    }
    if (errorView != null) {
      if (errorView.getVisibility() != View.GONE) {
        errorView.setVisibility(View.GONE);
      }
    }
    if (firstInView != null) {
      if (firstInView.getVisibility() != View.GONE) {
        firstInView.setVisibility(View.GONE);
      }
    }
  }

  /*** showEmptyView 展示列表为空的情况 ***/
  private void showEmptyView() {
    // listView's visibility is left untouched here; only the other overlays are hidden.
    ensureEmptyView();
    if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
      emptyView.setVisibility(View.VISIBLE);
    }
    if (errorView != null) {
      if (errorView.getVisibility() != View.GONE) {
        errorView.setVisibility(View.GONE);
      }
    }
    if (firstInView != null) {
      if (firstInView.getVisibility() != View.GONE) {
        firstInView.setVisibility(View.GONE);
      }
    }
  }

  /*** showErrorView 展示出错的情况 ***/
  private void showErrorView() {
    ensureErrorView();
    if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
      errorView.setVisibility(View.VISIBLE);
    }
    if (emptyView != null) {
      if (emptyView.getVisibility() != View.GONE) {
        emptyView.setVisibility(View.GONE);
      }
    }
    if (firstInView != null) {
      if (firstInView.getVisibility() != View.GONE) {
        firstInView.setVisibility(View.GONE);
      }
    }
  }

  /*** showFirstInView 展示初次进入的情况 ***/
  private void showFirstInView() {
    ensureFirstInView();
    if (firstInView != null) {
      if (firstInView.getVisibility() != View.VISIBLE) {
        firstInView.setVisibility(View.VISIBLE);
      }
      ImageView img = (ImageView) firstInView.findViewById(WidgetR.IdRes.firstInImg);
      if (img != null) {
        // AnimationDrawable.start does nothing while the animation is already running, so stopping
        // it first restarts it from the first frame each time this view is shown.
        if (img.getBackground() != null && img.getBackground() instanceof AnimationDrawable) {
          ((AnimationDrawable) img.getBackground()).stop();
          ((AnimationDrawable) img.getBackground()).start();
        }
      }
    }

    if (errorView != null) {
      if (errorView.getVisibility() != View.GONE) {
        errorView.setVisibility(View.GONE);
      }
    }
    if (emptyView != null) {
      if (emptyView.getVisibility() != View.GONE) {
        emptyView.setVisibility(View.GONE);
      }
    }
  }

  /*** ensureErrorView 确保存在错误的空视图 ***/
  private void ensureErrorView() {
    if (errorView == null) {
      // Inflating with a null parent drops the layout root's own layout params, so explicit
      // match-parent params are passed to addView.
      errorView = inflater.inflate(WidgetR.LayoutRes2.list_error_view_layout, null);
      LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      this.addView(errorView, lp);
      errorView.findViewById(WidgetR.IdRes.listReloadBtn).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reload shows the list when the adapter has rows and the first-in view otherwise;
          // getCount() of 0 leads to setLoading(false), and with no adapter the click does
          // nothing.
          if (adapter != null) {
            if (adapter.getCount() > 0) {
              setLoading(true);
            }
            else {
              setLoading(false);
            }
          }
        }
      });
    }
  }

  /*** ensureEmptyView 确保存在空视图 ***/
  private void ensureEmptyView() {

    if (emptyView == null) {
      emptyView = inflater.inflate(WidgetR.LayoutRes2.list_empty_layout, null);
      LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      this.addView(emptyView, lp);
      // Tapping anywhere on the empty view runs the same check as the error view's reload button.
      emptyView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (adapter != null) {
            if (adapter.getCount() > 0) {
              setLoading(true);
            }
            else {
              setLoading(false);
            }
          }
        }
      });
    }
  }

  /*** ensureFirstInView 确保存在初次进入的空视图 ***/
  public void ensureFirstInView() {
    // Only the default layout is inflated here; a view given earlier to setFistInView is kept.
    if (firstInView == null) {

      firstInView = inflater.inflate(WidgetR.LayoutRes2.list_first_in_view_layout, null);
      LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      this.addView(firstInView, lp);
    }
  }

  /**
   * @param message 设置默认的空视图提示文本
   */
  public void setDefaultEmptyViewTip(String message) {
    if (emptyView != null && emptyView.findViewById(WidgetR.IdRes.empt_data) != null) {
      ((TextView) emptyView.findViewById(WidgetR.IdRes.empt_data)).setText(message);
    }
    else {
      // With no empty view yet, this inflates and adds the default one before setting its text, so
      // the tip can be set before the view is ever shown.
      ensureEmptyView();
      ((TextView) emptyView.findViewById(WidgetR.IdRes.empt_data)).setText(message);
    }
  }

  /**
   * @param resId 设置默认的空视图图片
   */
  public void setDefaultEmptyViewImg(int resId) {
    if (emptyView != null && emptyView.findViewById(WidgetR.IdRes.empty_img) != null) {
      ((ImageView) emptyView.findViewById(WidgetR.IdRes.empty_img)).setImageBitmap(BitmapFactory
          .decodeResource(context.getResources(), resId));
    }
    else {
      // The resource is decoded into a new Bitmap on every call.
      ensureEmptyView();
      ((ImageView) emptyView.findViewById(WidgetR.IdRes.empty_img)).setImageBitmap(BitmapFactory
          .decodeResource(context.getResources(), resId));
    }
  }

  /**
   * @param message 设置默认的错误视图提示文本
   */
  public void setDefaultErrorViewTip(String message) {
    if (errorView != null && errorView.findViewById(WidgetR.IdRes.load_error_tip) != null) {
      ((TextView) errorView.findViewById(WidgetR.IdRes.load_error_tip)).setText(message);
    }
    else {
      // As with the empty view, a missing error view is created first so the tip can be set ahead
      // of time.
      ensureErrorView();
      ((TextView) errorView.findViewById(WidgetR.IdRes.load_error_tip)).setText(message);
    }
  }

  /**
   * @param resId 设置默认的错误视图图片
   */
  public void setDefaultErrorViewImg(int resId) {
    if (errorView != null && errorView.findViewById(WidgetR.IdRes.load_error_img) != null) {
      ((ImageView) errorView.findViewById(WidgetR.IdRes.load_error_img)).setImageBitmap(BitmapFactory
          .decodeResource(context.getResources(), resId));
    }
    else {
      ensureErrorView();
      ((ImageView) errorView.findViewById(WidgetR.IdRes.load_error_img)).setImageBitmap(BitmapFactory
          .decodeResource(context.getResources(), resId));
    }
  }


  public void setHeaderView(LoadingLayout layout) {
    listView.setHeadView(layout);
  }

  public void setFooterView(LoadingLayout layout) {
    listView.setFooterView(layout);
  }

  public LoadingLayout getHeaderView() {
    return listView.getHeaderView();
  }

  public LoadingLayout getFooterView() {
    return listView.getFooterView();
  }

  public void setLoadMoreEnable(boolean isEnable) {
    listView.setLoadMoreEnable(isEnable);
  }

  @SuppressWarnings("UnusedDeclaration")
  protected ListViewWrap() {
    super(null);
  }

}
