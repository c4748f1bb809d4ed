/*
 * Shows a custom grid keyboard for typing a plate number and hands the finished plate back to the
 * calling activity as its result. bindViews reads the intent extras and builds the grid adapter,
 * and bindListeners wires the grid, the text watcher and the buttons. A grid tap inserts that
 * cell's text at the cursor. Every text change goes to onPlateNumberChanged, which either swaps
 * the keyboard between the region and number arrays or submits once the text reaches maxLength.
 * Touching the field only hides the system keyboard, so the grid stays the only way to type.
 */
package com.solnorix.etc.activity.plate_number;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solnorix.track.BusinessTracker;
import com.solnorix.ui.toast.ToastManager;
import com.solnorix.etc.activity.common.BaseActivity;
import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.text.StringUtils;

public class ChoosePlateNumberActivity extends BaseActivity {
    private PlateNumberAdapter adapter; //grid适配器
    private GridView gridView; //grid
    private EditText plateNumberEdit; //拼接的字符串显示控件
    private TextView cancelButton;
    /**
     * Also used as the LengthFilter limit and as the exact length that triggers auto-submit; only
     * 7 and 8 change the layout.
     */
    private int maxLength = 7; //允许的最大车牌号长度

    @Override
    protected int getPageTitle() {
        return 0;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
        plateNumberEdit = (EditText) findViewById(R.id.plate_number_textview);
        cancelButton = (TextView) findViewById(R.id.cancelButton);
        gridView = (GridView) findViewById(R.id.gridview);

        // When true, onPlateNumberChanged never submits on its own and only refreshes the
        // keyboard.
        autoCompleteDisabled = getIntent().getBooleanExtra("disable_auto_complete", false);
        // This must be read before the adapter is built, because isEightLength() depends on it. A
        // max_length of 8 switches to the layout with a backspace cell and an OK button.
        maxLength = getIntent().getIntExtra("max_length", 7);
        // The first keyboard shown is the region array, the same one refreshKeyboard picks for
        // empty text.
        String[] items = getResources().getStringArray(R.array.login_regionArray);

        adapter = new PlateNumberAdapter(this, items, isEightLength()); //创建适配器实例

        // In eight-length mode the grid's last cell acts as backspace, so the separate delete
        // button is hidden and OK is shown; otherwise deleteButton deletes and submitting is left
        // to onPlateNumberChanged.
        if (isEightLength()) {
            findViewById(R.id.deleteButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_ok).setVisibility(View.INVISIBLE);
        }

        gridView.setAdapter(adapter);

        //设置最大输入长度
        plateNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        //如果传入初值，则设置字符串控件的初始字符串
        if (getIntent().hasExtra("plate_number_extra")) {
            String initValue = getIntent().getStringExtra("plate_number_extra");
            plateNumberEdit.setText(initValue);
            // Puts the cursor at the end so the next taps append; a null extra leaves it at 0.
            plateNumberEdit.setSelection(initValue == null ? 0 : initValue.length());
            // The keyboard set depends on the cursor position, which setSelection just moved.
            refreshKeyboard();
        }

        //如果传入title，则设置title文本
        String title = getIntent().getStringExtra("title_extra");
        if (!StringUtils.isEmpty(title)) {
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
        }
    }

    private boolean isEightLength() {
        return maxLength == 8;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_choose_plate_number;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grid taps insert only while this field has focus, so it is focused at start.
        plateNumberEdit.requestFocus();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // In eight-length mode the adapter draws its last item as backspace, so position
                // count-1 deletes instead of inserting.
                if (isEightLength() && adapter.getCount() - 1 == position) {
                    //最后一项为返回键,清除一个字符
                    deleteBeforeCursor();
                } else {
                    TextView tv = (TextView) itemView.findViewById(R.id.textView);
                    // Taps made while the field is unfocused are ignored.
                    if (plateNumberEdit.isFocused()) {
                        int pos = plateNumberEdit.getSelectionStart();
                        Editable b = plateNumberEdit.getText();
                        // Inserts at the cursor, not at the end, so edits in the middle of the
                        // plate work; the LengthFilter can cut this insert.
                        b.insert(pos, tv.getText());
                    }
                }
            }
        });

        //车牌号控件，监听文本变化
        plateNumberEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onPlateNumberChanged(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        //车牌号控件，点击时要把系统的输入键盘隐藏起来
        plateNumberEdit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning true consumes the touch, so the EditText's own touch handling does not
                // run.
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
            }
        });

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusinessTracker.getInstance().trackEvent("user_center", "queding", null);
                // The OK button always submits the current text; submitPlateNumber checks the
                // length.
                submitPlateNumber(plateNumberEdit.getText().toString());
            }
        });

        findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteBeforeCursor();
            }
        });
    }

    private void submitPlateNumber(String plateNumber) {
        // The minimum is fixed at 7 whatever maxLength is, so in eight-length mode a 7-character
        // plate passes; 6 characters shows the toast and keeps the page open.
        if (plateNumber.length() < 7) {
            ToastManager.getInstance().show(R.string.plate_number_too_length);
        } else {
            // Returns the plate under the same key used for the initial value, on the original
            // intent.
            setResult(RESULT_OK, getIntent().putExtra("plate_number_extra", plateNumber));
            finish();
        }
    }

    private void deleteBeforeCursor() {
        BusinessTracker.getInstance().trackEvent("user_center", "shanchu", null);
        //退格，退一个字符；
        int pos = plateNumberEdit.getSelectionStart();
        // At cursor 0 there is nothing before it to delete; with the cursor at 3 the character at
        // index 2 is removed.
        if (pos > 0) {
            Editable b = plateNumberEdit.getText();
            b.delete(pos - 1, pos);
        }
    }

    private boolean autoCompleteDisabled = false;

    private void onPlateNumberChanged(String newText) {
        // Auto-submit fires only on exact equality: in 7 mode, typing the seventh character
        // submits at once.
        if (autoCompleteDisabled || plateNumberEdit.getText().toString().length() != maxLength) {
            refreshKeyboard();
        } else {
            submitPlateNumber(newText);
        }
    }

    //根据光标位置切换键盘显示的内容
    private void refreshKeyboard() {
        String[] items = null;
        int pos = plateNumberEdit.getSelectionStart();
        // Region names are offered when the text is empty or the cursor sits at the start; any
        // later position gets the number array.
        if (plateNumberEdit.getText().toString().length() == 0 || pos == 0) {
            //首次输入时候 无文本|光标在0值
            items = getResources().getStringArray(R.array.login_regionArray);
        } else {
            //车牌号录入过程中
            items = getResources().getStringArray(R.array.login_numberArray);
        }
        adapter.setItems(items); //设置键盘的文本显示
    }
}
