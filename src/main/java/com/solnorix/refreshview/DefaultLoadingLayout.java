/*
 * Fills in LoadingLayout's header and footer for PullToRefreshListView with the stock layouts. The
 * header shows a tip text and an arrow whose background may be an animation; the footer shows a
 * prompt text and a progress bar. bindViews looks up only the views for the instance's mode, and
 * every state callback branches on mode so it touches only those views.
 */
package com.solnorix.refreshview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnorix.common.wiget.WidgetR;

public class DefaultLoadingLayout extends LoadingLayout {

  /**
   * These fields must stay without initializers: bindViews assigns them during the LoadingLayout
   * constructor, and an explicit initializer, even "= null", would run afterwards and wipe them.
   */
  private TextView tipsView;
  private ImageView arrowView;
  private TextView footPromptView;
  private ProgressBar footProgressBar;

  public DefaultLoadingLayout(Context context, PullToRefreshListView.Mode mode) {
    super(context, mode);
  }

  @Override
  public void bindViews(View contentView) {

    switch (mode) {
      case PULL_DOWN:
        tipsView = (TextView) contentView.findViewById(WidgetR.IdRes.head_tipsTextView);
        arrowView = (ImageView) contentView.findViewById(WidgetR.IdRes.head_arrowImageView);
        break;
      case PULL_UP:
        footPromptView = (TextView) contentView.findViewById(WidgetR.IdRes.foot_promt);
        footProgressBar = (ProgressBar) contentView.findViewById(WidgetR.IdRes.foot_progress);
        break;
    }
  }

  @Override
  public int getHeaderLayoutId() {
    return WidgetR.LayoutRes2.listview_head;
  }

  @Override
  public int getFooterLayoutId() {
    return WidgetR.LayoutRes2.listview_foot;
  }

  @Override
  public void onNoMoreData() {
    // This reaches only footer views, so it applies to PULL_UP instances; the spinner stays hidden
    // until onReset or another state shows it again.
    footProgressBar.setVisibility(View.GONE);
    footPromptView.setText(context.getString(WidgetR.StringRes2.no_more_data));
  }

  @Override
  public void onPull(float scale) {
    // do nothing
  }

  @Override
  public void onReset() {
    switch (mode) {
      case PULL_DOWN:
        tipsView.setText(context.getString(WidgetR.StringRes2.pull_to_refresh));
        // Stopping the arrow animation that onRefreshing started returns the arrow to its idle
        // look.
        if (arrowView.getBackground() != null &&
            arrowView.getBackground() instanceof AnimationDrawable) {
          ((AnimationDrawable) arrowView.getBackground()).stop();
        }
        break;
      case PULL_UP:
        // The footer shows the same progress bar and refreshing text in every state except
        // no-more-data, which this undoes.
        footProgressBar.setVisibility(View.VISIBLE);
        footPromptView.setText(context.getString(WidgetR.StringRes2.refreshing));
        break;
    }
  }

  @Override
  public void onRefreshing() {
    switch (mode) {
      case PULL_DOWN:
        tipsView.setText(context.getString(WidgetR.StringRes2.refreshing));
        if (arrowView.getBackground() != null &&
            arrowView.getBackground() instanceof AnimationDrawable) {
          ((AnimationDrawable) arrowView.getBackground()).start();
        }
        break;
      case PULL_UP:
        footProgressBar.setVisibility(View.VISIBLE);
        footPromptView.setText(context.getString(WidgetR.StringRes2.refreshing));
        break;
    }
  }

  @Override
  public void onPullToRefresh() {
    switch (mode) {
      case PULL_DOWN:
        tipsView.setText(context.getString(WidgetR.StringRes2.pull_to_refresh));
        break;
      case PULL_UP:
        footProgressBar.setVisibility(View.VISIBLE);
        footPromptView.setText(context.getString(WidgetR.StringRes2.refreshing));
        break;
    }
  }

  @Override
  public void onReleaseToRefresh() {
    switch (mode) {
      case PULL_DOWN:
        tipsView.setText(context.getString(WidgetR.StringRes2.release_to_refresh));
        break;
      case PULL_UP:
        footProgressBar.setVisibility(View.VISIBLE);
        footPromptView.setText(context.getString(WidgetR.StringRes2.refreshing));
        break;
    }
  }
}
