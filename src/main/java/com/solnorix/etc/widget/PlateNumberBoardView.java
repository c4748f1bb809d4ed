/*
 * Draws a grid of plate-number keys six to a row, follows touches to build an input string, and
 * reports the whole string after each key release. setSource turns a string array into keys, and
 * layoutKeys gives each key its cell rectangle from the measured size and rowCount. onDraw and
 * onTouchEvent both rely on those rectangles. setPlateNumEditText links the board to an EditText:
 * key releases write the string into it, and its text watcher shows the region key set while it is
 * empty and the letter key set once it has text.
 */
package com.solnorix.etc.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solnorix.etc.utils.EtcUtils;
import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.ArrayList;
import java.util.List;

public final class PlateNumberBoardView extends View {

    private Paint gridPaint = null;
    private Paint textPaint = null;
    private Paint keyPaint = null;
    public KeyBoardKey currentKey;
    /**
     * Rows the measured height is split into: the text watcher sets 6 for the region set and 7 for
     * the letter set. The column count is fixed at 6.
     */
    private int rowCount = 6;
    private int cellWidth;
    private int cellHeight;
    private int textSize = 22;
    private TranslateAnimation slideAnimation;
    /**
     * Index of the key under the finger, drawn highlighted; -1 when no key is pressed.
     */
    private int pressedIndex = -1;
    /**
     * Typed text is kept here, not read back from the EditText, and is capped by maxLength.
     */
    private String inputText = "";
    public List<String> labels = null;
    private List<KeyBoardKey> keys = null;
    public KeyClickListener keyClickListener;
    /**
     * True while region labels are loaded; showRegionKeys and showLetterKeys rebuild only when the
     * other set is loaded.
     */
    public boolean regionMode = false;
    public int maxLength = 7;
    private Context context;

    public interface KeyClickListener {
        void onKeyClick(String text);
    }

    public PlateNumberBoardView(Context context) {
        this(context, null);
    }

    public PlateNumberBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // context is stored before showRegionKeys because its layoutKeys call needs it for spToPx.
        // The view is not yet measured, so every key gets an empty rectangle until onMeasure lays
        // the keys out again.
        this.context = context;
        showRegionKeys();
    }

    /**
     * Computes the cell size, creates the paints and assigns each key its bounds.
     */
    protected void layoutKeys() {
        // Slides the board up from 400 px below over 300 ms; the animation is rebuilt on each
        // layout.
        slideAnimation = new TranslateAnimation(0, 0, 400, 0);
        slideAnimation.setDuration(300);
        //width,height
        cellHeight = getMeasuredHeight() / rowCount;
        cellWidth = getMeasuredWidth() / 6;
        //Paint
        gridPaint = new Paint();
        gridPaint.setColor(Color.rgb(240, 90, 90));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(3);
        textPaint = new Paint();
        textPaint.setColor(Color.rgb(255, 255, 255));
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(spToPx(context, textSize));
        // paint
        keyPaint = new Paint();
        keyPaint.setColor(Color.rgb(255, 0, 0));
        keyPaint.setAntiAlias(true);
        //layout
        for (int i = 0; i < keys.size(); i++) {
            // Keys fill row by row: index 13 lands in row 2, column 1, with its top-left corner at
            // (cellWidth, 2 x cellHeight).
            int row = i / 6;
            int col = i % 6;
            int left = col * cellWidth;
            int top = row * cellHeight;
            Rect bounds = new Rect(left, top, left + cellWidth, top + cellHeight);
            currentKey = new KeyBoardKey();
            String label = keys.get(i).getLabel();
            currentKey = keys.get(i);
            currentKey.bounds = bounds;
            currentKey.label = label;
        }
    }

    /**
     * Replaces both lists, one key per entry in array order. The new keys have no bounds, so
     * layoutKeys must run before the next draw or touch; showLetterKeys and showRegionKeys do this
     * right after.
     */
    public void setSource(String[] source) {
        labels = new ArrayList<String>();
        keys = new ArrayList<KeyBoardKey>();
        for (String sourceStr : source) {
            labels.add("" + sourceStr);
        }

        for (int i = 0; i < source.length; i++) {
            KeyBoardKey key = new KeyBoardKey();
            key.setLabel(labels.get(i));
            keys.add(key);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = 0;
        int height = 0;
        Point outSize = new Point();
        if (Build.VERSION.SDK_INT < 14) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            display.getSize(outSize);
            width = outSize.x;
            height = outSize.y;
        }
        // Ignores the parent's specs and forces an exact size: full display width and 43 percent
        // of display height. For example, a 1080 x 2000 display gives 1080 x 860. The keys are
        // laid out again on every measure.
        int realHeight = (int) (height * 0.43f);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        layoutKeys();
    }

    public void showLetterKeys() {
        if (regionMode) {
            invalidate();
            String[] labels = getResources().getStringArray(R.array.letterArray);
            setSource(labels);
            layoutKeys();
            regionMode = false;
        }
    }

    public void showRegionKeys() {
        if (!regionMode) {
            invalidate();
            String[] labels = getResources().getStringArray(R.array.regionArray);
            setSource(labels);
            layoutKeys();
            regionMode = true;
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < keys.size(); i++) {
            if (pressedIndex == i) {
                // The pressed cell is filled yellow and the others red, then each label is drawn
                // in white on top.
                keyPaint.setColor(Color.rgb(255, 217, 102));
            } else {
                keyPaint.setColor(Color.rgb(210, 32, 32));
            }
            KeyBoardKey key = keys.get(i);
            key.drawBackground(canvas, keyPaint);
            key.drawLabel(canvas, textPaint);
        }
        // Grid lines are drawn after the keys so they lie over the cell edges: rowCount + 1
        // horizontal lines and vertical lines at the 7 column edges.
        for (int i = 0; i <= rowCount; i++) {
            canvas.drawLine(0, i * cellHeight, width, i * cellHeight, gridPaint);
            for (int j = 0; j <= 6; j++) {
                canvas.drawLine(j * cellWidth, 0, j * cellWidth, height, gridPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Point point = new Point((int) e.getX(), (int) e.getY());
        for (int i = 0; i < keys.size(); i++) {
            KeyBoardKey key = keys.get(i);
            // Only down and up are handled; returning true keeps this view receiving the rest of
            // the gesture.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (key.contains(point)) {
                        pressedIndex = i;
                        postInvalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    pressedIndex = -1;
                    postInvalidate();
                    if (key.contains(point)) {
                        // Whatever label sits at positions 5 and 11, the last cells of the first
                        // two rows, acts as delete-last and clear, and these are not throttled.
                        // For example, "ABC" becomes "AB", and "A" becomes "".
                        if (i == 5) {
                            //back key
                            if (inputText.length() > 1) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                            } else {
                                inputText = "";
                            }
                        } else if (i == 11) {
                            //clear key
                            inputText = "";
                        } else {
                            // A label is appended only while the text is shorter than maxLength
                            // and at least 200 ms have passed since the last accepted append. With
                            // maxLength 7 an eighth character is ignored, yet the listener still
                            // receives the unchanged text.
                            if (inputText.length() < maxLength) {
                                if (!isClickTooFast()) {
                                    inputText += key.getLabel();
                                }
                            }
                        }
                        // key click interface
                        keyClickListener.onKeyClick(inputText);
                    }
                    break;
            }
        }
        return true;
    }

    public void setOnKeyBoardClickedListener(KeyClickListener listener) {
        this.keyClickListener = listener;
    }

    public static int spToPx(Context context, int spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Showing also hides the soft keyboard for this window and plays the slide-up; hiding just
     * sets GONE.
     */
    public void setKeyBoardViewAnimation(boolean show) {
        if (show) {
            setVisibility(VISIBLE);
            InputMethodManager manager = ((InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE));
            if (manager != null) {
                manager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            startAnimation(slideAnimation);
        } else {
            setVisibility(GONE);
        }
    }

    public EditText plateNumEditText;

    public void setPlateNumEditText(EditText editText) {
        this.plateNumEditText = editText;
        if (plateNumEditText != null) {
            // TYPE_NULL keeps the system keyboard from opening for this field, so input comes only
            // from this board.
            plateNumEditText.setInputType(InputType.TYPE_NULL);

            // FocusChangeListener: edit text focus show keyboardview
            plateNumEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setKeyBoardViewAnimation(hasFocus);
                }
            });
            plateNumEditText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (getVisibility() != VISIBLE) {
                        setKeyBoardViewAnimation(true);
                    }
                    return false;
                }
            });
            // keyboard clicked listener
            setOnKeyBoardClickedListener(new KeyClickListener() {
                @Override
                public void onKeyClick(String n) {
                    plateNumEditText.setText(n);
                }
            });
            plateNumEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This is where the key set changes: the first character moves the board to
                    // 7-row letters, and emptying the text returns it to 6-row region keys.
                    // rowCount is set first so that the layoutKeys run inside the show call uses
                    // the new value.
                    if (plateNumEditText.getText().toString().length() == 0) {
                        rowCount = 6;
                        showRegionKeys();
                    } else {
                        rowCount = 7;
                        showLetterKeys();
                    }
                }
            });
        }
    }

    private static class KeyBoardKey {
        private String label;
        private Rect bounds;
        private float textX;
        private float textY;
        private float textWidth;
        private float textHeight;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        boolean contains(Point point) {
            return bounds.contains(point.x, point.y);
        }

        void drawBackground(Canvas canvas, Paint paint) {
            canvas.drawRect(bounds, paint);
        }

        void drawLabel(Canvas canvas, Paint paint) {
            Rect fontBounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), fontBounds);
            textWidth = fontBounds.width();
            textHeight = fontBounds.height();
            // Worked example: a 180 x 143 cell at top 0 with 40 x 43 text bounds puts the text at
            // x = 70 and baseline y = 50 + 43 = 93.
            textX = bounds.left + ((bounds.width() - textWidth) / 2);
            textY = bounds.top + ((bounds.height() - textHeight) / 2) + textHeight;
            canvas.drawText(label, textX, textY, paint);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    private long lastClickTime = 0;

    /**
     * Returns true when called again within 200 ms of the last accepted click.
     */
    public boolean isClickTooFast() {
        // Locks the EtcUtils class object so that reading and updating lastClickTime act as one
        // step; only a call that returns false moves lastClickTime forward.
        synchronized (EtcUtils.class) {
            long now = System.currentTimeMillis();
            if (Math.abs(now - lastClickTime) < 200) {
                return true;
            } else {
                lastClickTime = now;
                return false;
            }
        }
    }
}
