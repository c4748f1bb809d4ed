/*
 * Measures its height from the big circle plus one caption line, and lays the steps out in
 * equal-width columns across the padded width. Each column holds a circle at its centre and,
 * except the last, a bar running to the next column's centre. setText, setCircleSum and
 * setNowCircle only store the value and invalidate, so onDraw reads the fields afresh on each
 * frame.
 */
package com.solnorix.common.wiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal step chart: circleSum circles joined by a line, each with a caption below. Steps
 * up to the current one (1-based) are drawn big in bigColor, later ones small in smallColor.
 */
public class HorizontalFlowChartView extends View {

    private int circleSum = 3;
    /**
     * 1-based: step i+1 counts as reached when i < nowCircle, so 0 leaves every step small. The
     * constructor does not read it from XML.
     */
    private int nowCircle = 1;
    private float bigRadius;
    private float smallRadius;
    private float bigLineHeight;
    private float smallLineHeight;
    private int bigColor = 0xFF2B8FF1;
    private int smallColor = 0xFFCCCCCC;
    private boolean hasText = true;
    private int textColor = 0xFF333333;
    private float textSize;
    private float textOffset;
    private String[] texts = new String[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalFlowChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and the text size in sp, scaled to pixels before any attribute
        // overrides them.
        float density = getResources().getDisplayMetrics().density;
        bigRadius = 8 * density;
        smallRadius = 5 * density;
        bigLineHeight = 2 * density;
        smallLineHeight = 1 * density;
        textSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        textOffset = 8 * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, WidgetR.Styleable.HorizontalFlowChartView);
            circleSum = a.getInt(WidgetR.Styleable.HorizontalFlowChartView_circle_sum, circleSum);
            bigRadius = a.getDimension(WidgetR.Styleable.HorizontalFlowChartView_big_circle_radius, bigRadius);
            smallRadius = a.getDimension(WidgetR.Styleable.HorizontalFlowChartView_small_circle_radius, smallRadius);
            bigLineHeight = a.getDimension(WidgetR.Styleable.HorizontalFlowChartView_big_line_height, bigLineHeight);
            smallLineHeight = a.getDimension(WidgetR.Styleable.HorizontalFlowChartView_small_line_height, smallLineHeight);
            bigColor = a.getColor(WidgetR.Styleable.HorizontalFlowChartView_big_color, bigColor);
            smallColor = a.getColor(WidgetR.Styleable.HorizontalFlowChartView_small_color, smallColor);
            hasText = a.getBoolean(WidgetR.Styleable.HorizontalFlowChartView_has_text, hasText);
            textColor = a.getColor(WidgetR.Styleable.HorizontalFlowChartView_text_color, textColor);
            textSize = a.getDimension(WidgetR.Styleable.HorizontalFlowChartView_text_size, textSize);
            textOffset = a.getDimension(WidgetR.Styleable.HorizontalFlowChartView_text_offset, textOffset);
            a.recycle();
        }
    }

    public void setText(String[] texts) {
        // Null becomes an empty array, so the length check in onDraw needs no null test.
        this.texts = texts == null ? new String[0] : texts;
        invalidate();
    }

    public void setCircleSum(int circleSum) {
        this.circleSum = circleSum;
        invalidate();
    }

    public void setNowCircle(int nowCircle) {
        this.nowCircle = nowCircle;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        // Height is the big circle's diameter plus, with captions, textOffset and one font line,
        // plus vertical padding. For example, bigRadius 16, textOffset 16 and spacing 28 give 76
        // before padding. The text size is set first because the paint is shared with onDraw.
        int height = (int) (2 * bigRadius + (hasText ? textOffset + paint.getFontSpacing() : 0))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Guards the division by circleSum below.
        if (circleSum <= 0) {
            return;
        }
        // For example, 300px of content width and 3 circles give a step of 100 and centres at 50,
        // 150 and 250.
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) circleSum;
        float cy = getPaddingTop() + bigRadius;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < circleSum; i++) {
            float cx = getPaddingLeft() + step * (i + 0.5f);
            boolean reached = i < nowCircle;
            if (i < circleSum - 1) {
                // The bar from circle i to i+1 turns big only when circle i+1 is reached. With
                // nowCircle 2, the first bar is big and the second is small.
                boolean lineReached = i + 1 < nowCircle;
                float half = (lineReached ? bigLineHeight : smallLineHeight) / 2;
                paint.setColor(lineReached ? bigColor : smallColor);
                // The bar is drawn before either circle it joins, so both circles cover its ends.
                canvas.drawRect(cx, cy - half, cx + step, cy + half, paint);
            }
            paint.setColor(reached ? bigColor : smallColor);
            canvas.drawCircle(cx, cy, reached ? bigRadius : smallRadius, paint);
            if (hasText && i < texts.length) {
                paint.setColor(textColor);
                // ascent is negative, so subtracting it puts the top of the text textOffset below
                // the bottom of a big circle, even under a small one.
                canvas.drawText(texts[i], cx, cy + bigRadius + textOffset - paint.ascent(), paint);
            }
        }
    }
}
