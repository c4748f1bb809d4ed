/*
 * Shows four step labels from an inflated layout and marks progress through them by text color and
 * top icon.
 */
package com.solnorix.etc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;

public class StepHorizontalView extends FrameLayout {

    private Context context;

    TextView[] stepViews = new TextView[4];

    public StepHorizontalView(Context context) {
        super(context);
        initViews(context);
    }

    public StepHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

    }

    public StepHorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        View.inflate(context, R.layout.view_step_horizontal, this);
        // Every constructor calls this, so the array always holds tv_step_1 to tv_step_4 in order
        // before setSelectedByInt runs.
        stepViews = new TextView[4];
        stepViews[0] = findViewById(R.id.tv_step_1);
        stepViews[1] = findViewById(R.id.tv_step_2);
        stepViews[2] = findViewById(R.id.tv_step_3);
        stepViews[3] = findViewById(R.id.tv_step_4);

    }

    /**
     * Steps before position get the finished icon, the step at position gets the selected icon,
     * and later steps get the unable icon with color_AC7. For example, position 2 marks steps 0
     * and 1 finished, 2 selected and 3 unable. A negative position marks all four unable, and 4 or
     * more marks all finished.
     */
    public void setSelectedByInt(int position) {
        for (int i = 0; i < stepViews.length; i++) {
            if (i < position) {
                stepViews[i].setTextColor(getResources().getColor(R.color.color_AC1));
                stepViews[i].setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_step_finish,0,0);
            } else if (i == position) {
                stepViews[i].setTextColor(getResources().getColor(R.color.color_AC1));
                stepViews[i].setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_step_select,0,0);
            } else if(i>position){
                stepViews[i].setTextColor(getResources().getColor(R.color.color_AC7));
                stepViews[i].setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.icon_step_unable,0,0);
            }
        }

    }

}
