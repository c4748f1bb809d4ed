/*
 * Base for the header and footer of PullToRefreshListView. It inflates the subclass's header or
 * footer layout according to mode and hides it behind a negative top padding equal to its height.
 * It then lets the subclass bind its views and enter the reset state. Subclasses supply the layout
 * ids and react to the pull states through the abstract callbacks.
 */
package com.solnorix.refreshview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class LoadingLayout extends LinearLayout {

  protected PullToRefreshListView.Mode mode;
  private ViewGroup contentView;
  protected Context context;

  public LoadingLayout(Context context, PullToRefreshListView.Mode mode) {
    super(context);

    setBackgroundColor(Color.TRANSPARENT);

    this.context = context;
    this.mode = mode;

    // PULL_UP gets the footer, pinned to the top; PULL_DOWN and any other mode get the header,
    // pinned to the bottom.
    switch (mode) {
      case PULL_UP:
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(getFooterLayoutId(), null);
        LayoutParams footParams = new LayoutParams(-1, -2);
        footParams.gravity = Gravity.TOP;
        addView(contentView, footParams);
        setInitialPadding();
        break;
      case PULL_DOWN:
      default:
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(getHeaderLayoutId(), null);
        LayoutParams headParams = new LayoutParams(-1, -2);
        headParams.gravity = Gravity.BOTTOM;
        addView(contentView, headParams);
        setInitialPadding();
        break;
    }

    // These calls reach the subclass before its constructor body and field initializers have run,
    // so overrides may only rely on state set up here.
    bindViews(contentView);

    onReset();
  }

  public int getContentHeight() {
    // A stored measurement is reused; the view is measured only while its height is still 0 or
    // less.
    if (contentView.getMeasuredHeight() <= 0) {
      measureView(contentView);
    }
    return contentView.getMeasuredHeight();
  }

  public static void measureView(View child) {
    ViewGroup.LayoutParams p = child.getLayoutParams();
    if (p == null) {
      p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // A zero parent spec leaves the width unspecified; the height is exact only for a positive
    // layout height and otherwise unspecified, so wrap-content content reports its natural height.
    int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
    int lpHeight = p.height;
    int childHeightSpec;
    if (lpHeight > 0) {
      childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
    } else {
      childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
    child.measure(childWidthSpec, childHeightSpec);
  }

  public void setInitialPadding() {
    int h = getContentHeight();
    // A negative top padding of the full height pushes the content out of view; for example, 120
    // px of content gives a top padding of -120.
    setPadding(0, -1 * h, 0, 0);
  }

  public abstract void onPull(float scale);

  public abstract void onRefreshing();

  public abstract void onReleaseToRefresh();

  public abstract void onPullToRefresh();

  public abstract void onReset();

  public abstract void onNoMoreData();

  public abstract void bindViews(View contentView);

  public abstract int getHeaderLayoutId();

  public abstract int getFooterLayoutId();

}
