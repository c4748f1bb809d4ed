/*
 * Blinking cursor widget that inflates its layout into itself and fades it between transparent and
 * opaque while visible. Every constructor runs the same setup, and setVisibility alone starts or
 * stops the blink: VISIBLE starts it and any other value clears it.
 */
package com.solnorix.etc.widget.verify;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.solnorix.phantom.plugin.etcmanager.R;

public class VerificationCodeCursor extends LinearLayout {

	private View cursorView;
	private Animation blinkAnimation;

	public VerificationCodeCursor(Context context) {
		super(context);
		init(context);
	}

	public VerificationCodeCursor(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerificationCodeCursor(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public VerificationCodeCursor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		// With this as parent, the layout is attached and the returned view is this widget itself,
		// so the blink fades the whole cursor.
		cursorView = inflate(context, R.layout.verify_code_cursor, this);
		// One fade from 0 to 1 takes 500 ms, and REVERSE makes each repeat play back down, so one
		// full blink lasts about one second.
		blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
		blinkAnimation.setDuration(500);
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE); //Repeat animation infinitely
		blinkAnimation.setRepeatMode(Animation.REVERSE);
	}

	@Override
	public void setVisibility(int visibility) {
		if (visibility == VISIBLE) {
			// Each VISIBLE call restarts the fade from fully transparent.
			cursorView.startAnimation(blinkAnimation);
		} else {
			cursorView.clearAnimation();
		}
		super.setVisibility(visibility);
	}
}
