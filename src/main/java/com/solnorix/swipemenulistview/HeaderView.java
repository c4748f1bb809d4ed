/*
 * The view inflates its layout and measures itself. It uses the measured height both to hide
 * itself and as pullThreshold. startLoadingAnimation opens it fully with the spinner in place of
 * the arrow. stopLoadingAnimation removes the spinner and pushes the header back out of sight.
 */
package com.solnorix.swipemenulistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header of SwipeMenuListView. It starts hidden by a negative top padding of its
 * own height, which is also the pull threshold.
 */
public class HeaderView extends LinearLayout {

    public TextView tipsTextView;
    public int pullThreshold;
    private final ImageView arrowImageView;
    private final ProgressBar progressBar;

    public HeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.listview_head, this);
        tipsTextView = (TextView) findViewById(ResourceIds.IdResources.head_tipsTextView);
        arrowImageView = (ImageView) findViewById(ResourceIds.IdResources.head_arrowImageView);
        progressBar = (ProgressBar) findViewById(ResourceIds.IdResources.head_progressBar);
        // getMeasuredHeight is read on the next line, so the measure has to run first.
        SwipeMenuListView.measureView(this);
        pullThreshold = getMeasuredHeight();
        setPadding(0, -pullThreshold, 0, 0);
    }

    public void startLoadingAnimation() {
        // The arrow's animation is cleared and the arrow hidden, so only the spinner shows during
        // loading.
        hideArrow();
        progressBar.setVisibility(View.VISIBLE);
        setPadding(0, 0, 0, 0);
    }

    public void stopLoadingAnimation() {
        progressBar.setVisibility(View.GONE);
        // This does not bring the arrow or tips back.
        setPadding(0, -pullThreshold, 0, 0);
    }

    public void hideArrow() {
        arrowImageView.clearAnimation();
        arrowImageView.setVisibility(View.GONE);
    }

    public void showTips() {
        tipsTextView.setVisibility(View.VISIBLE);
    }
}
