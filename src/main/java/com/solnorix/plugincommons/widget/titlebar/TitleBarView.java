/*
 * Builds a title bar out of three centred, single-line TextViews handed to BaseTitleBar through
 * createLeftView, createTitleView and createRightView. The constructor reads the TitleBarWidget
 * styleable attributes into fields and then pushes them onto those three views. The fields are a
 * one-shot snapshot: the public setters later change the views directly and never update them.
 * Each per-view setup applies text, background, colour and size unconditionally, so an attribute
 * left out of the XML resets that view (null text, no background, white text) instead of keeping
 * what createTextView set.
 */
package com.solnorix.plugincommons.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solnorix.plugin.admin.commons.ResourceIds;

/**
 * <code>TitleBarView</code>为统一的标题栏样式控件，由左中右三个文本视图组成。
 */
public class TitleBarView extends BaseTitleBar {
    /* 标题栏相关属性 */
    private Drawable titleBarBackground;//标题栏背景
    private CharSequence leftBtnText;//左按钮文字
    private CharSequence titleText;//标题文字
    private CharSequence rightBtnText;//右按钮文字
    private ColorStateList leftBtnTextColor;//左按钮文字颜色
    private ColorStateList titleTextColor;//标题文字颜色
    private ColorStateList rightBtnTextColor;//右按钮文字颜色
    /**
     * These 30 px defaults survive only when no attributes are read; otherwise readAttributes
     * replaces all three sizes with the XML value or the title_text_size dimension.
     */
    private int leftBtnTextSize = 30;//左按钮文字大小
    private int titleTextSize = 30;//标题文字大小
    /**
     * Field initializers run in order, so this copies 30 from titleTextSize; changing
     * titleTextSize's initializer changes this one too.
     */
    private int rightBtnTextSize = titleTextSize;//右按钮文字大小
    private Drawable leftBtnBackground;//左按钮背景
    private Drawable titleBackground;//标题背景
    private Drawable rightBtnBackground;//右按钮背景
    private Drawable leftBtnDrawableLeft;//左按钮左侧图标
    private Drawable leftBtnDrawableTop;//左按钮顶部图标
    private Drawable leftBtnDrawableRight;//左按钮右侧图标
    private Drawable leftBtnDrawableBottom;//左按钮底部图标
    private int leftBtnDrawablePadding;//设置图片和text之间的间距
    private Drawable titleDrawableLeft;//标题左侧图标
    private Drawable titleDrawableTop;//标题顶部图标
    private Drawable titleDrawableRight;//标题右侧图标
    private Drawable titleDrawableBottom;//标题底部图标
    /**
     * Gap between the title text and its compound drawables, read in pixels with 0 as default and
     * applied only when at least one title drawable is set.
     */
    private int titleDrawablePadding;
    private Drawable rightBtnDrawableLeft;//右按钮左侧图标
    private Drawable rightBtnDrawableTop;//右按钮顶部图标
    private Drawable rightBtnDrawableRight;//右按钮右侧图标
    private Drawable rightBtnDrawableBottom;//右按钮底部图标
    private int rightBtnDrawablePadding;
    private boolean titleTextBold;//标题文字是否加粗

    /**
     * These are assigned only by the create*View overrides; setupViews and the text, colour, size,
     * drawable and length setters dereference them without a null check.
     */
    private TextView leftBtnView;
    private TextView titleView;
    private TextView rightBtnView;

    /**
     * setupViews() dereferences leftBtnView, titleView and rightBtnView, so
     * createLeftView/createTitleView/createRightView must already have assigned them by the time
     * init runs here.
     */
    public TitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is accepted, but only context and attrs reach the superclass and init.
     */
    public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // This runs after the field initializers, so the attribute values read here override the
        // 30 px defaults.
        init(context, attrs);
    }

    /**
     * 读取xml中设置的属性，并据此设置视图。
     */
    private void init(Context context, AttributeSet attrs) {
        // The order matters: setupViews reads the fields that readAttributes fills, so swapping
        // the calls would apply only the field defaults.
        readAttributes(context, attrs);
        setupViews();
    }

    /**
     * When attrs is null nothing is read and every field keeps its default: null drawables, text
     * and colours, 30 px sizes, zero paddings and a non-bold title.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray style;

        if (attrs != null) {
            style = context.obtainStyledAttributes(attrs,
                    ResourceIds.StyleIds.TitleBarWidget);

            if (style != null) {
                //标题栏背景
                titleBarBackground = style.getDrawable(ResourceIds.StyleIds
                        .TitleBarWidget_titleBarBackground);
                //按钮和标题文字
                leftBtnText = style.getText(ResourceIds.StyleIds.TitleBarWidget_leftBtnText);
                titleText = style.getText(ResourceIds.StyleIds.TitleBarWidget_titleText);
                rightBtnText = style.getText(ResourceIds.StyleIds.TitleBarWidget_rightBtnText);
                //按钮和标题文字颜色
                leftBtnTextColor = style.getColorStateList(ResourceIds.StyleIds
                        .TitleBarWidget_leftBtnTextColor);
                // The title colour comes from the titleBarTextColor attribute, not a
                // title-prefixed one.
                titleTextColor = style.getColorStateList(ResourceIds.StyleIds
                        .TitleBarWidget_titleBarTextColor);
                rightBtnTextColor = style.getColorStateList(ResourceIds.StyleIds
                        .TitleBarWidget_rightBtnTextColor);
                //按钮和标题文字大小
                int defaultTextSize = getResources().getDimensionPixelSize(ResourceIds.DimenIds
                        .title_text_size);
                leftBtnTextSize = style.getDimensionPixelSize(ResourceIds.StyleIds
                        .TitleBarWidget_leftBtnTextSize, defaultTextSize);
                titleTextSize = style.getDimensionPixelSize(ResourceIds.StyleIds
                        .TitleBarWidget_titleTextSize, defaultTextSize);
                rightBtnTextSize = style.getDimensionPixelSize(ResourceIds.StyleIds
                        .TitleBarWidget_rightBtnTextSize, defaultTextSize);
                //按钮和标题背景
                leftBtnBackground = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_leftBtnBackground);
                titleBackground = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_titleBackground);
                rightBtnBackground = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_rightBtnBackground);
                //按钮和标题CompoundDrawables
                leftBtnDrawableLeft = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_leftBtnDrawableLeft);
                leftBtnDrawableTop = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_leftBtnDrawableTop);
                leftBtnDrawableRight = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_leftBtnDrawableRight);
                leftBtnDrawableBottom = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_leftBtnDrawableBottom);
                // Drawable paddings default to 0 px when the attribute is absent.
                leftBtnDrawablePadding = style.getDimensionPixelSize(ResourceIds.StyleIds.TitleBarWidget_leftBtnDrawablePadding, 0);
                titleDrawableLeft = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_titleDrawableLeft);
                titleDrawableTop = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_titleDrawableTop);
                titleDrawableRight = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_titleDrawableRight);
                titleDrawableBottom = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_titleDrawableBottom);
                titleDrawablePadding = style.getDimensionPixelSize(ResourceIds.StyleIds.TitleBarWidget_titleDrawablePadding, 0);
                rightBtnDrawableLeft = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_rightBtnDrawableLeft);
                rightBtnDrawableTop = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_rightBtnDrawableTop);
                rightBtnDrawableRight = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_rightBtnDrawableRight);
                rightBtnDrawableBottom = style.getDrawable(ResourceIds.StyleIds.TitleBarWidget_rightBtnDrawableBottom);
                rightBtnDrawablePadding = style.getDimensionPixelSize(ResourceIds.StyleIds.TitleBarWidget_rightBtnDrawablePadding, 0);
                //标题文字是否加粗
                titleTextBold = style.getBoolean(ResourceIds.StyleIds.TitleBarWidget_titleTextBold, false);

                // This returns the TypedArray to the framework, so it must come after the last
                // read; reading from it after recycle is not allowed.
                style.recycle();
            }
        }
    }

    /**
     * 根据设置的样式属性设置View
     */
    private void setupViews() {
        // Only a non-null drawable is applied here, so without a titleBarBackground attribute the
        // bar keeps its existing background, unlike the three child views below.
        if (titleBarBackground != null) {
            setBackgroundCompat(this, titleBarBackground);
        }

        setupLeftBtn();

        setupTitle();

        setupRightBtn();
    }

    private void setupLeftBtn() {
        leftBtnView.setText(leftBtnText);
        // A null drawable clears the background, so without leftBtnBackground the button has none.
        setBackgroundCompat(leftBtnView, leftBtnBackground);
        // Null means the attribute was absent; the fallback white is wrapped in a single-colour
        // ColorStateList so both branches pass the same type.
        leftBtnView.setTextColor(leftBtnTextColor == null ? ColorStateList.valueOf(getResources()
                .getColor(ResourceIds.ColorIds.white)) : leftBtnTextColor);
        // The pixel unit matches getDimensionPixelSize and avoids a second density scaling; for
        // example, 30 stays 30 px instead of becoming 30 sp.
        leftBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftBtnTextSize);
        // Drawables and their padding are touched only when at least one is set, so with none the
        // view keeps any it already had.
        if (leftBtnDrawableLeft != null ||
                leftBtnDrawableTop != null ||
                leftBtnDrawableRight != null ||
                leftBtnDrawableBottom != null) {
            this.leftBtnView.setCompoundDrawablePadding(leftBtnDrawablePadding);
            // WithIntrinsicBounds sizes each drawable to its own intrinsic width and height; a
            // null entry leaves that side empty.
            this.leftBtnView.setCompoundDrawablesWithIntrinsicBounds(leftBtnDrawableLeft, leftBtnDrawableTop, leftBtnDrawableRight,
                    leftBtnDrawableBottom);
        }
    }

    private void setupTitle() {
        titleView.setText(titleText);
        setBackgroundCompat(titleView, titleBackground);
        titleView.setTextColor(titleTextColor == null ? ColorStateList.valueOf(getResources()
                .getColor(ResourceIds.ColorIds.white)) : titleTextColor);
        // This only turns bold on; false leaves the typeface from createTextView unchanged.
        if (titleTextBold) {
            titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        if (titleDrawableLeft != null ||
                titleDrawableTop != null ||
                titleDrawableRight != null ||
                titleDrawableBottom != null) {
            this.titleView.setCompoundDrawablePadding(titleDrawablePadding);
            this.titleView.setCompoundDrawablesWithIntrinsicBounds(titleDrawableLeft, titleDrawableTop, titleDrawableRight, titleDrawableBottom);
        }
    }

    private void setupRightBtn() {
        rightBtnView.setText(rightBtnText);
        setBackgroundCompat(rightBtnView, rightBtnBackground);
        rightBtnView.setTextColor(rightBtnTextColor == null ? ColorStateList.valueOf(getResources
                ().getColor(ResourceIds.ColorIds.white)) : rightBtnTextColor);
        rightBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightBtnTextSize);
        if (rightBtnDrawableLeft != null ||
                rightBtnDrawableTop != null ||
                rightBtnDrawableRight != null ||
                rightBtnDrawableBottom != null) {
            this.rightBtnView.setCompoundDrawablePadding(rightBtnDrawablePadding);
            this.rightBtnView.setCompoundDrawablesWithIntrinsicBounds(rightBtnDrawableLeft, rightBtnDrawableTop, rightBtnDrawableRight,
                    rightBtnDrawableBottom);
        }
    }

    @Override
    protected View createLeftView(Context context) {
        // Storing the created view lets setupViews and the setters reach it later.
        leftBtnView = createTextView(context);
        return leftBtnView;
    }

    @Override
    protected View createTitleView(Context context) {
        titleView = createTextView(context);
        return titleView;
    }

    @Override
    protected View createRightView(Context context) {
        rightBtnView = createTextView(context);
        return rightBtnView;
    }

    /**
     * Default styling for all three views, most of which the setup methods then overwrite:
     * centred, single line, cut in the middle with an ellipsis, so a long title keeps its start
     * and end with "…" between them.
     */
    private TextView createTextView(Context context) {
        TextView view = new TextView(getContext());
        view.setTextColor(getResources().getColor(ResourceIds.ColorIds.white));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(ResourceIds.DimenIds.wlqq_first_text_size));
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // The child takes its drawable state, such as pressed, from the title bar, so state-list
        // colours and backgrounds follow presses on the parent.
        view.setDuplicateParentStateEnabled(true);
        return view;
    }

    /**
     * A null view returns silently, so background setters called before the views exist do nothing
     * instead of throwing.
     */
    private void setBackgroundCompat(View view, Drawable drawable) {
        if (view == null) return;

        // View.setBackground exists only from API 16; older releases fall back to the deprecated
        // setBackgroundDrawable, which has the same effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public void setTitleBarBackground(Drawable background) {
        setBackgroundCompat(this, background);
    }

    public void setLeftBtnBackground(Drawable background) {
        setBackgroundCompat(leftBtnView, background);
    }

    public void setRightBtnBackground(Drawable background) {
        setBackgroundCompat(rightBtnView, background);
    }

    public void setLeftBtnText(CharSequence text) {
        leftBtnView.setText(text);
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public void setRightBtnText(CharSequence text) {
        rightBtnView.setText(text);
    }

    /**
     * A plain colour replaces any ColorStateList from XML, so pressed-state colour changes stop
     * for this view.
     */
    public void setLeftBtnTextColor(int color) {
        leftBtnView.setTextColor(color);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setRightBtnTextColor(int color) {
        rightBtnView.setTextColor(color);
    }

    /**
     * The size is in pixels, not sp, matching the attribute path.
     */
    public void setLeftBtnTextSize(int textSize) {
        leftBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setTitleTextSize(int textSize) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setRightBtnTextSize(int textSize) {
        rightBtnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Setting drawables here does not change the padding taken from XML;
     * setLeftBtnCompoundDrawablePadding changes that.
     */
    public void setLeftBtnCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        leftBtnView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setLeftBtnCompoundDrawablePadding(int padding) {
        leftBtnView.setCompoundDrawablePadding(padding);
    }

    public void setTitleCompoundDrawablePadding(int padding) {
        titleView.setCompoundDrawablePadding(padding);
    }

    public void setRightBtnCompoundDrawablePadding(int padding) {
        rightBtnView.setCompoundDrawablePadding(padding);
    }

    /**
     * This replaces any earlier filters on the right button with a single length limit; TextView
     * applies its filters in setText, so with length 4 a later setRightBtnText("Settings") shows
     * "Sett".
     */
    public void setRightBtnMaxLength(int length) {
        rightBtnView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }
}
