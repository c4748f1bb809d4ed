/*
 * Four-digit code entry: a hidden EditText holds the real text, and four TextViews and four
 * blinking cursors mirror it, one character per box. Every text change goes through textWatcher.
 * It redraws the boxes, moves the highlighted box and the visible cursor to the next empty slot,
 * and calls the completion listener once the length equals the box count. Tapping the box row
 * toggles the soft keyboard, and showKeyboard reaches the same toggle by simulating that tap when
 * a height check says the keyboard is hidden.
 */
package com.solnorix.etc.widget.verify;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.screen.ScreenUtils;

import java.util.ArrayList;

public class VerificationCodeView extends LinearLayout {

	/**
	 * Both lists are in box order, and index i of each belongs to the i-th digit; setColor,
	 * setCursor and onTextChanged rely on that pairing.
	 */
	private ArrayList<TextView> codeViews = new ArrayList<>();
	private ArrayList<VerificationCodeCursor> cursors = new ArrayList<>();
	private LinearLayoutCompat codeContainer;
	private EditText codeInput;
	private Context context;
	private VerificationCompleteListener completeListener;

	public VerificationCodeView(Context context) {
		super(context);
		init(context);
	}

	public VerificationCodeView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerificationCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		View view = inflate(context, R.layout.verification_code_layout, this);

		TextView codeOne = (TextView) view.findViewById(R.id.codeOne);
		TextView codeTwo = (TextView) view.findViewById(R.id.codeTwo);
		TextView codeThree = (TextView) view.findViewById(R.id.codeThree);
		TextView codeFour = (TextView) view.findViewById(R.id.codeFour);

		VerificationCodeCursor cursorOne = (VerificationCodeCursor) view.findViewById(R.id.cursorOne);
		VerificationCodeCursor cursorTwo = (VerificationCodeCursor) view.findViewById(R.id.cursorTwo);
		VerificationCodeCursor cursorThree = (VerificationCodeCursor) view.findViewById(R.id.cursorThree);
		VerificationCodeCursor cursorFour = (VerificationCodeCursor) view.findViewById(R.id.cursorFour);

		codeContainer = (LinearLayoutCompat) view.findViewById(R.id.verify_code_linear);
		codeInput = (EditText) view.findViewById(R.id.verify_code_edit);

		//添加显示验证码的TextView
		codeViews.clear();
		codeViews.add(codeOne);
		codeViews.add(codeTwo);
		codeViews.add(codeThree);
		codeViews.add(codeFour);
		//添加显示光标
		cursors.clear();
		cursors.add(cursorOne);
		cursors.add(cursorTwo);
		cursors.add(cursorThree);
		cursors.add(cursorFour);

		// Empty input starts with the first box highlighted and its cursor blinking.
		setColor(0);
		setCursor(0);
		//分割线的宽度
		int dividerWidth = (ScreenUtils.getScreenSize(context).x
				- getResources().getDimensionPixelSize(R.dimen.dimen_24) * 2
				- getResources().getDimensionPixelSize(R.dimen.dimen_52) * 4) / 3;

		// The divider width is the screen width minus two side margins and four boxes, shared
		// between the three gaps. With 1080 px, 72 px margins and 156 px boxes it is (1080 - 144 -
		// 624) / 3 = 104 px. A ColorDrawable with no color draws nothing and only supplies that
		// width.
		codeContainer.setDividerDrawable(new ColorDrawable() {
			@Override
			public int getIntrinsicWidth() {
				return dividerWidth;
			}
		});

		codeContainer.setShowDividers(SHOW_DIVIDER_MIDDLE);
		codeContainer.setOnClickListener(containerClickListener);
		codeInput.addTextChangedListener(textWatcher);
	}

	/**
	 * 光标相关控制
	 */
	private void setCursor(int nowPosition) {
		// Hides every cursor, then shows the one at nowPosition; 4 or more means all boxes are
		// full, so no cursor shows.
		for (VerificationCodeCursor cursor : cursors) {
			cursor.setVisibility(INVISIBLE);
		}
		if (nowPosition < 4) {
			cursors.get(nowPosition).setVisibility(VISIBLE);
		}
	}

	/**
	 * 颜色相关控制
	 */
	private void setColor(int nowPosition) {
		// Same rule as the cursors: every box gets the default underline, and the box at
		// nowPosition gets the focus underline only if nowPosition is below 4.
		for (TextView tx : codeViews) {
			tx.setBackgroundResource(R.drawable.verify_code_line_default);
		}
		if (nowPosition < 4) {
			codeViews.get(nowPosition).setBackgroundResource(R.drawable.verify_code_line_focus);
		}
	}

	/**
	 * 添加验证码输入完毕监听器
	 */
	public void setCompleteListener(VerificationCompleteListener listener) {
		this.completeListener = listener;
	}

	/**
	 * 获取验证码
	 */
	public String getText() {
		// Reads the hidden EditText rather than the boxes.
		return codeInput.getText().toString();
	}

	/**
	 * 清空验证码
	 */
	public void clearCode() {
		int i = 0;
		for (int size = codeViews.size(); i < size; i++) {
			codeViews.get(i).setText("");
		}
		// Clearing the editable fires textWatcher, which also moves the highlight and cursor back
		// to the first box.
		codeInput.getText().clear();
	}

	/**
	 * 显示软键盘
	 */
	public void showKeyboard() {
		// Taps only when the keyboard looks hidden, because toggleSoftInput would otherwise close
		// a shown keyboard.
		if (!isKeyboardShown(codeContainer.getRootView())) {
			codeContainer.performClick();
		}
	}

	private OnClickListener containerClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == codeContainer.getId()) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	};

	/**
	 * 验证键盘是否显示
	 */
	private boolean isKeyboardShown(View rootView) {
		// The keyboard counts as shown when the root view reaches more than 100 dp below the
		// visible window frame. At density 3, a root bottom of 2200 px and a frame bottom of 1400
		// px give 800 > 300, so the result is true.
		final int softKeyboardHeight = 100;
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
		int heightDiff = rootView.getBottom() - r.bottom;
		return heightDiff > softKeyboardHeight * dm.density;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing "12" gives boxes "1", "2", "", "" with the highlight and cursor on index 2;
			// all boxes are blanked first so that deleted characters disappear.
			int inputLength = s.length();
			setColor(inputLength);
			setCursor(inputLength);

			int size = codeViews.size();
			//首先清空显示的内容
			for (int i = 0; i < size; i++) {
				TextView textView = codeViews.get(i);
				textView.setText("");
			}
			//重新设置显示内容(小心数组越界)
			for (int i = 0; i < inputLength && i < size; i++) {
				TextView textView = codeViews.get(i);
				textView.setText(String.valueOf(s.charAt(i)));
			}
			// Fires each time the length becomes exactly the box count, so deleting and retyping
			// the last digit fires it again; size > 0 keeps an empty list from firing on empty
			// text.
			if (size > 0 && inputLength == size) {
				if (completeListener != null) {
					completeListener.onComplete();
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
