/*
 * Title bar frame that inflates a shared three-slot layout and fills the left, title and right
 * containers with views supplied by subclasses. Clicks on the left and right containers go to a
 * ButtonClickListener, and clicks on the title container go to a TitleClickListener. Both
 * listeners are read at click time, so they can be set after construction. XML attributes can hide
 * each slot, and the height is forced from a dimension when the bar is attached. Each layout
 * change gives the title equal side margins so it stays centered between the buttons.
 */
package com.solnorix.plugincommons.widget.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solnorix.plugin.admin.commons.ResourceIds;

/**
 * 通用标题栏控件，只负责布局组装，左侧、标题、右侧视图交由子类实现。
 */
public abstract class BaseTitleBar extends FrameLayout {

    /**
     * Indexed by the attribute value: 0 visible, 1 invisible, 2 gone.
     */
    private static final int[] visibilityValues =
            {VISIBLE, INVISIBLE, GONE};

    protected ButtonClickListener buttonListener;
    protected TitleClickListener titleListener;

    protected FrameLayout leftContainer;
    protected FrameLayout titleContainer;
    protected FrameLayout rightContainer;

    public interface ButtonClickListener {
        void onLeftBtnClick(View btn);

        void onRightBtnClick(View btn);
    }

    public interface TitleClickListener {
        void onTitleClick(View titleView);
    }

    public BaseTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // initViews runs before readAttributes so the containers exist when visibility attributes
        // are applied. The create methods are called from this constructor, before a subclass's
        // own field initializers have run, so they must not depend on subclass fields.
        initViews(context);
        readAttributes(context, attrs);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(
                ResourceIds.LayoutIds.wlqq_widget_base_title_bar, this);
        leftContainer = (FrameLayout) findViewById(ResourceIds.IdRes.left_btn_container);
        titleContainer = (FrameLayout) findViewById(ResourceIds.IdRes.title_container);
        rightContainer = (FrameLayout) findViewById(ResourceIds.IdRes.right_btn_container);

        final FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // A null view keeps whatever the inflated layout already holds in that container; a
        // non-null one replaces it, centered at its wrapped size.
        View contentLeftView = createLeftView(context);
        if (contentLeftView != null) {
            leftContainer.removeAllViews();
            leftContainer.addView(contentLeftView, params);
        }
        View contentTitleView = createTitleView(context);
        if (contentTitleView != null) {
            titleContainer.removeAllViews();
            titleContainer.addView(contentTitleView, params);
        }
        View contentRightView = createRightView(context);
        if (contentRightView != null) {
            rightContainer.removeAllViews();
            rightContainer.addView(contentRightView, params);
        }

        // The containers, not the child views, take the clicks, so the view passed to each
        // listener is the container.
        leftContainer.setClickable(true);
        rightContainer.setClickable(true);
        titleContainer.setClickable(true);
        leftContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onLeftBtnClick(v);
                }
            }
        });

        rightContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onRightBtnClick(v);
                }
            }
        });

        titleContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (titleListener != null) {
                    titleListener.onTitleClick(v);
                }
            }
        });
    }

    /**
     * Passing null empties the right slot; a new view is centered like one from createRightView.
     */
    public void setRightView(@Nullable View rightView) {
        rightContainer.removeAllViews();
        if (rightView != null) {
            final FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            rightContainer.addView(rightView, params);
        }
    }

    protected abstract View createLeftView(Context context);

    protected abstract View createTitleView(Context context);

    protected abstract View createRightView(Context context);

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.StyleIds.TitleBarWidget);
            if (typedArray != null) {
                int leftBtnVisibility = typedArray.getInt(ResourceIds.StyleIds.TitleBarWidget_leftBtnVisibility, 0);
                int titleVisibility = typedArray.getInt(ResourceIds.StyleIds.TitleBarWidget_titleVisibility, 0);
                int rightBtnVisibility = typedArray.getInt(ResourceIds.StyleIds.TitleBarWidget_rightBtnVisibility, 0);
                // Only 1 and 2 are applied, so 2 sets GONE; the default 0 and out-of-range values
                // leave the layout's own visibility.
                if (leftBtnVisibility <= 2 && leftBtnVisibility > 0) {
                    setLeftBtnVisibility(visibilityValues[leftBtnVisibility]);
                }
                if (titleVisibility <= 2 && titleVisibility > 0) {
                    setTitleVisibility(visibilityValues[titleVisibility]);
                }
                if (rightBtnVisibility <= 2 && rightBtnVisibility > 0) {
                    setRightBtnVisibility(visibilityValues[rightBtnVisibility]);
                }
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Replaces whatever height the layout params carry with the title bar dimension, so a
        // height given in XML has no effect.
        getLayoutParams().height = getResources().getDimensionPixelSize(ResourceIds.DimenIds.wlqq_title_bar_height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Both margins take the wider side: left 120 px and right 48 px give 120 px on each
            // side, keeping the title centered across the bar. When both sides are 0 the earlier
            // margins stay. The params change after super.onLayout, so they apply on a later
            // layout pass.
            int maxPadding = 0;
            int leftWidth = leftContainer.getMeasuredWidth();
            int rightWidth = rightContainer.getMeasuredWidth();
            FrameLayout.LayoutParams params = (LayoutParams) titleContainer.getLayoutParams();
            maxPadding = Math.max(leftWidth, rightWidth);

            if (maxPadding > 0) {
                params.leftMargin = maxPadding;
                params.rightMargin = maxPadding;
            }
        }
    }

    public void setLeftBtnVisibility(int visibility) {
        leftContainer.setVisibility(visibility);
    }

    public void setTitleVisibility(int visibility) {
        titleContainer.setVisibility(visibility);
    }

    public void setRightBtnVisibility(int visibility) {
        rightContainer.setVisibility(visibility);
    }

    public ButtonClickListener getOnBtnClickListener() {
        return buttonListener;
    }

    public void setOnBtnClickListener(ButtonClickListener listener) {
        buttonListener = listener;
    }

    public TitleClickListener getOnTitleClickListener() {
        return titleListener;
    }

    public void setOnTitleClickListener(TitleClickListener listener) {
        titleListener = listener;
    }
}
