/*
 * Image view that sizes itself to keep a height-to-width ratio. The ratio is either fixed from XML
 * attributes or, when none is set, taken from the drawable's own proportions. The orientation
 * attribute chooses whether the available width drives the height (0) or the available height
 * drives the width (any other value).
 */
package com.solnorix.etc.camera.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.solnorix.etc.R;

public class AutoRatioImageView extends AppCompatImageView {

    /**
     * A negative value means no fixed ratio, so onMeasure falls back to the drawable's intrinsic
     * size.
     */
    private float aspectRatio = -1;// 高 / 宽
    private int orientation = 0;// 0 基于宽算高， 1 基于高算宽。默认是0

    public AutoRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoRatioImageView);
        if (a != null) {
            // Styleable indices 0 and 1 are read by position, so they must match the attribute
            // order in the AutoRatioImageView declaration.
            aspectRatio = a.getFloat(0, -1);
            orientation = a.getInt(1, 0);
            a.recycle();
        }
    }

    public AutoRatioImageView(Context context) {
        this(context, null);
    }

    public AutoRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Despite their names, modeW and modeH hold the spec sizes in pixels; the spec modes are
        // never consulted.
        int modeW = MeasureSpec.getSize(widthMeasureSpec);
        int modeH = MeasureSpec.getSize(heightMeasureSpec);

        if (aspectRatio < 0) {// 基于图片初始比例算
            if (getDrawable() == null) {
                // With no drawable and no fixed ratio, there is nothing to scale by, so normal
                // measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                int dw = getDrawable().getIntrinsicWidth();//图片宽
                int dh = getDrawable().getIntrinsicHeight();//图片高
                //根据orientation计算
                if (orientation == 0) {
                    // Example: width 600 with a 400x300 drawable gives a height of 600*300/400 =
                    // 450. Integer division truncates.
                    setMeasuredDimension(modeW, modeW * dh / dw);

                } else {
                    setMeasuredDimension(modeH * dw / dh, modeH);

                }
            }

        } else {// 基于外部给定的比例算
            if (orientation == 0) {
                // Example: ratio 0.5 and width 600 give a height of 300. The cast drops any
                // fraction.
                setMeasuredDimension(modeW, (int) (modeW * aspectRatio));
            } else {
                // Example: ratio 0.5 and height 300 give a width of 600.
                setMeasuredDimension((int) (modeH / aspectRatio), modeH);
            }
        }
    }
}
