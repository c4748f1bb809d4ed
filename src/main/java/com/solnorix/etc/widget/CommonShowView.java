/*
 * A labelled row widget that inflates a layout with a name label, a read-only info text, an edit
 * field and a divider, then applies attributes read from XML through its public setters. Edit mode
 * decides which of the info text and the edit field is visible, and the two getters return text
 * only from the one currently shown. The edit field's input filters depend on the order in which
 * setEditAble and setRightEditMaxLength are called. An optional arrow drawable on the info text is
 * refreshed whenever the info text or the showArrow flag changes.
 */
package com.solnorix.etc.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnorix.etc.AppResources;
import com.solnorix.phantom.plugin.etcmanager.R;

public class CommonShowView extends RelativeLayout {
    private TextView nameView;
    private TextView infoView;
    private EditText editView;
    boolean splitVisible;
    int backgroundRes;
    /**
     * Read by setRightEditMaxLength to decide whether the space filter is kept next to the length
     * limit.
     */
    boolean editable;
    private View splitView;
    private int leftColor;
    private String leftFontFamily;
    private int hintColor;
    private Drawable arrowDrawable;
    private int arrowPadding;
    private boolean showArrow = false;


    /**
     * These fields only record the last value passed to each setter; the getters read the live
     * view text instead, so typing or direct edits through getEtInfo are not reflected here.
     */
    private CharSequence nameText;
    private CharSequence rightTextHint;
    private CharSequence rightTextInfo;

    private CharSequence rightEditHint;
    private CharSequence rightEditInfo;
    private int rightEditInputType;
    private int rightEditMaxLength;

    private int rightInfoColor;




    public CommonShowView(Context context) {
        super(context);
        init(context, null);
    }

    public CommonShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CommonShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommonShowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The inflate and findViewById calls must run before any setter, because the setters use the
     * child views without null checks. Attributes are read by position index from the styleable
     * array, so the indices here must match that array's order.
     */
    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, R.layout.view_apply_common, this);
        nameView = (TextView) findViewById(R.id.tv_apply_name);
        infoView = (TextView) findViewById(R.id.tv_apply_info);
        editView = (EditText) findViewById(R.id.et_apply_info);
        splitView = findViewById(R.id.v_apply_split);

        // Top, right and bottom padding are set to zero here, replacing any padding from XML; only
        // the left gets the dimension.
        setPadding(getResources().getDimensionPixelSize(R.dimen.dimen_16), 0, 0, 0);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ApplyCommonView);

            if (a != null) {
                // A transparent background is the default when the attribute is absent.
                this.backgroundRes = a.getResourceId(0, R.color.transparent);
                setBackgroundResource(backgroundRes);
                // Edit mode is applied before the max length at index 14, so an editable row from
                // XML ends with both the space filter and the length filter.
                setEditAble(a.getBoolean(1, false));
                setSplitVisible(a.getBoolean(2, false));
                // API 23 and above use the theme-aware getColor; older releases fall back to the
                // single-argument form.
                if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                    setLeftColor(a.getColor(3,
                            getResources().getColor(R.color.color_MC2, null)));
                } else {
                    setLeftColor(a.getColor(3,
                            getResources().getColor(R.color.color_MC2)));
                }
                setLeftFontFamily(a.getString(4));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setHintColor(a.getColor(5,
                            getResources().getColor(R.color.color_AC7, null)));
                } else {
                    setHintColor(a.getColor(5,
                            getResources().getColor(R.color.color_AC7)));
                }
                setName(a.getText(8));
                // setArrowDrawable only stores the drawable, and the padding defaults to 7 pixels.
                // The arrow is applied when setRightTextInfo on the next line calls updateArrow,
                // so this call must come first.
                setArrowDrawable(a.getDrawable(6),
                        a.getDimensionPixelSize(7, 7));
                setRightTextHint(a.getText(10));
                setRightTextInfo(a.getText(9));
                setRightEditHint(a.getText(12));
                setRightEditInfo(a.getText(11));
                setRightEditInputType(a.getInt(13, InputType.TYPE_CLASS_TEXT));
                // Without the attribute, the edit field is limited to 15 characters.
                setRightEditMaxLength(a.getInt(14, 15));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setRightInfoColor(a.getColor(15,
                            getResources().getColor(R.color.color_MC2, null)));
                } else {
                    setRightInfoColor(a.getColor(15,
                            getResources().getColor(R.color.color_MC2)));
                }

                a.recycle();
            }
        }
    }

    /**
     * Turning editing on replaces every filter with the space filter, which drops any length limit
     * set earlier. Turning it off leaves the current filters in place.
     */
    public void setEditAble(boolean editAble) {
        this.editable = editAble;

            if (editable) {
                infoView.setVisibility(GONE);
                editView.setVisibility(VISIBLE);
                installEditFilter();
            } else {
                infoView.setVisibility(VISIBLE);
                editView.setVisibility(GONE);
            }
        }

    private void installEditFilter() {
        // Drops a typed single space or newline
        InputFilter spaceFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Android passes the characters being inserted as source; returning "" rejects
                // them and null accepts them unchanged. Only an insertion that is exactly one
                // space or one newline matches, so pasting "a b" is kept whole.
                if (source.toString().equals(" ") || source.toString().contentEquals("\n"))
                    return "";
                return null;
            }
        };

        if (editView != null) {
            editView.setFilters(new InputFilter[]{spaceFilter});
        }
    }

    public void setSplitVisible(boolean splitVisible) {
        this.splitVisible = splitVisible;
        if (splitVisible) {
            splitView.setVisibility(VISIBLE);
        } else {
            splitView.setVisibility(GONE);
        }
    }

    public void setLeftColor(int leftColor) {
        this.leftColor = leftColor;
        nameView.setTextColor(leftColor);
    }

    public void setLeftFontFamily(String leftFontFamily) {
        this.leftFontFamily = leftFontFamily;
        if (leftFontFamily != null) {
            Typeface tf = Typeface.create(leftFontFamily, Typeface.NORMAL);
            if (tf != null) {
                nameView.setTypeface(tf);
            }
        }
    }

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
        infoView.setHintTextColor(hintColor);
        editView.setHintTextColor(hintColor);
    }

    public void setArrowDrawable(Drawable drawable, int padding) {
        this.arrowDrawable = drawable;
        this.arrowPadding = padding;
    }

    // The arrow shows while the info text is empty or when explicitly requested
    private void updateArrow() {
        // When showArrow is true, the arrow appears even if text is present. If no drawable was
        // set, this branch leaves the current compound drawables untouched.
        if (TextUtils.isEmpty(infoView.getText().toString()) || showArrow) {
            if (arrowDrawable != null) {
                infoView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, arrowDrawable, null);
                infoView.setCompoundDrawablePadding(arrowPadding);
            }
        } else {
            infoView.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        updateArrow();
    }

    public void setName(CharSequence name) {
        this.nameText = name;
        nameView.setText(name);
    }

    public void setRightTextHint(CharSequence hint) {
        this.rightTextHint = hint;

        infoView.setHint(rightTextHint);
    }

    public void setRightTextInfo(CharSequence info) {
        this.rightTextInfo = info;

        infoView.setText(rightTextInfo);
        updateArrow();
    }

    public void setRightEditHint(CharSequence hint) {
        this.rightEditHint = hint;
        editView.setHint(rightEditHint);
    }

    public void setRightEditInfo(CharSequence info) {
        this.rightEditInfo = info;

        editView.setText(rightEditInfo);
    }

    public String getRightEditInfo() {
        // isShown is false unless the field and all its ancestors are visible, so this returns
        // null in non-edit mode and also while the row itself is hidden.
        if (editView != null && editView.isShown()) {
            return editView.getText().toString();
        }

        return null;
    }

    public String getRightTextInfo() {
        // This follows the same rule as getRightEditInfo: null while in edit mode or while the row
        // is hidden.
        if (infoView != null && infoView.isShown()) {
            return infoView.getText().toString();
        }
        return null;
    }

    public void setRightEditInputType(int inputType) {
        this.rightEditInputType = inputType;

        editView.setInputType(rightEditInputType);
    }

    public void setRightEditMaxLength(int length) {
        this.rightEditMaxLength = length;
        // When editable, the space filter from installEditFilter is kept alongside the length
        // limit. Calling setEditAble(true) afterwards swaps the length limit back out for the
        // space filter.
        InputFilter lengthFilter = new InputFilter.LengthFilter(rightEditMaxLength);
        if (editable) {
            installEditFilter();
            // getFilters()[0] is the space filter just installed, so the result is, for example,
            // [spaceFilter, LengthFilter(15)] for a length of 15.
            editView.setFilters(new InputFilter[]{editView.getFilters()[0], lengthFilter});
        } else {
            // When not editable, the length limit becomes the only filter.
            editView.setFilters(new InputFilter[]{lengthFilter});
        }
    }

    public void setRightInfoColor(int infoColor) {
        this.rightInfoColor = infoColor;
        infoView.setTextColor(rightInfoColor);
    }

    public void setRightEditKeyListener(KeyListener keyListener) {
        // On a TextView, setting a key listener also sets the input type from that listener, so it
        // can override an earlier setRightEditInputType.
        editView.setKeyListener(keyListener);
    }

    public void setRightEditTextWatcher(TextWatcher watcher) {
        if(editView != null) {
            // Watchers are added, not replaced, so each call stacks another listener on the edit
            // field.
            editView.addTextChangedListener(watcher);
        }
    }

    /**
     * Changes made through the returned field bypass the stored fields and the filter logic above.
     */
    public EditText getEtInfo() {
        return editView;
    }
}
