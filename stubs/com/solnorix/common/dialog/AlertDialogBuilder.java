// Stand-in for the maker's dialog library AlertDialogBuilder: builds and shows an alert (title,
// message, left/cancel and right/confirm buttons), a progress dialog (type 5) or a list dialog
// (type 6). Its callers use several names for each setting; all are kept.
package com.solnorix.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogBuilder {

    public interface DialogButtonListener {
        void onClick(AlertDialogBuilder dialog);
    }

    public static final int TYPE_ALERT = 0;
    public static final int TYPE_PROGRESS = 5;
    public static final int TYPE_LIST = 6;

    private final Context context;
    private final Dialog dialog;
    private int type;
    private CharSequence title;
    private CharSequence message;
    private CharSequence leftText;
    private CharSequence rightText;
    private DialogButtonListener leftListener;
    private DialogButtonListener rightListener;
    private DialogButtonListener dismissListener;
    private Boolean leftVisible;
    private Boolean rightVisible;
    private int leftColorRes;
    private int rightColorRes;
    private List<String> items = new ArrayList<>();
    private ListItemClickListener itemClickListener;
    private int visibleItemCount;
    private TextView messageView;

    public AlertDialogBuilder(Context context) {
        this(context, TYPE_ALERT);
    }

    public AlertDialogBuilder(Context context, int type) {
        this.context = context;
        this.type = type;
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onClick(AlertDialogBuilder.this);
                }
            }
        });
    }

    // dialog type: 5 progress, 6 list, otherwise alert
    public AlertDialogBuilder setDialogType(int type) {
        this.type = type;
        return this;
    }

    public AlertDialogBuilder setDialogStyle(int type) {
        return setDialogType(type);
    }

    public AlertDialogBuilder setMode(int type) {
        return setDialogType(type);
    }

    public AlertDialogBuilder setStyle(int type) {
        return setDialogType(type);
    }

    public AlertDialogBuilder setChoiceMode(int type) {
        return setDialogType(type);
    }

    public AlertDialogBuilder setSelection(int type) {
        return setDialogType(type);
    }

    // title
    public AlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setTitleText(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder withTitle(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder title(CharSequence title) {
        return setTitle(title);
    }

    // message
    public AlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
        return this;
    }

    public AlertDialogBuilder setContentText(CharSequence message) {
        return setMessage(message);
    }

    // left (cancel / negative) button
    public AlertDialogBuilder setLeftButtonText(CharSequence text) {
        leftText = text;
        return this;
    }

    public AlertDialogBuilder setLeftText(CharSequence text) {
        return setLeftButtonText(text);
    }

    public AlertDialogBuilder setCancelText(CharSequence text) {
        return setLeftButtonText(text);
    }

    public AlertDialogBuilder setCancelButtonText(CharSequence text) {
        return setLeftButtonText(text);
    }

    public AlertDialogBuilder setNegativeText(CharSequence text) {
        return setLeftButtonText(text);
    }

    public AlertDialogBuilder setLeftButtonListener(DialogButtonListener listener) {
        leftListener = listener;
        return this;
    }

    public AlertDialogBuilder setLeftListener(DialogButtonListener listener) {
        return setLeftButtonListener(listener);
    }

    public AlertDialogBuilder setCancelListener(DialogButtonListener listener) {
        return setLeftButtonListener(listener);
    }

    public AlertDialogBuilder setNegativeListener(DialogButtonListener listener) {
        return setLeftButtonListener(listener);
    }

    public AlertDialogBuilder setLeftButtonVisible(boolean visible) {
        leftVisible = visible;
        return this;
    }

    public AlertDialogBuilder setLeftVisible(boolean visible) {
        return setLeftButtonVisible(visible);
    }

    public AlertDialogBuilder setShowCancel(boolean visible) {
        return setLeftButtonVisible(visible);
    }

    public AlertDialogBuilder setShowCancelButton(boolean visible) {
        return setLeftButtonVisible(visible);
    }

    public AlertDialogBuilder setCancelButtonVisible(boolean visible) {
        return setLeftButtonVisible(visible);
    }

    public AlertDialogBuilder setShowLeftButton(boolean visible) {
        return setLeftButtonVisible(visible);
    }

    public AlertDialogBuilder setDoubleButton(boolean doubleButton) {
        return setLeftButtonVisible(doubleButton);
    }

    public AlertDialogBuilder setLeftButtonColor(int colorRes) {
        leftColorRes = colorRes;
        return this;
    }

    // right (confirm / positive) button
    public AlertDialogBuilder setRightButtonText(CharSequence text) {
        rightText = text;
        return this;
    }

    public AlertDialogBuilder setRightText(CharSequence text) {
        return setRightButtonText(text);
    }

    public AlertDialogBuilder setConfirmText(CharSequence text) {
        return setRightButtonText(text);
    }

    public AlertDialogBuilder setConfirmButtonText(CharSequence text) {
        return setRightButtonText(text);
    }

    public AlertDialogBuilder setPositiveText(CharSequence text) {
        return setRightButtonText(text);
    }

    public AlertDialogBuilder setRightButtonListener(DialogButtonListener listener) {
        rightListener = listener;
        return this;
    }

    public AlertDialogBuilder setRightListener(DialogButtonListener listener) {
        return setRightButtonListener(listener);
    }

    public AlertDialogBuilder setConfirmListener(DialogButtonListener listener) {
        return setRightButtonListener(listener);
    }

    public AlertDialogBuilder setPositiveListener(DialogButtonListener listener) {
        return setRightButtonListener(listener);
    }

    public AlertDialogBuilder setSingleButtonListener(DialogButtonListener listener) {
        leftVisible = false;
        return setRightButtonListener(listener);
    }

    public AlertDialogBuilder setShowConfirmButton(boolean visible) {
        rightVisible = visible;
        return this;
    }

    public AlertDialogBuilder setRightButtonTextColor(int colorRes) {
        rightColorRes = colorRes;
        return this;
    }

    public AlertDialogBuilder setConfirmTextColor(int colorRes) {
        return setRightButtonTextColor(colorRes);
    }

    public AlertDialogBuilder setConfirmButtonTextColor(int colorRes) {
        return setRightButtonTextColor(colorRes);
    }

    public AlertDialogBuilder setPositiveTextColor(int colorRes) {
        return setRightButtonTextColor(colorRes);
    }

    // both buttons
    public AlertDialogBuilder setButtonTextColor(int colorRes) {
        leftColorRes = colorRes;
        rightColorRes = colorRes;
        return this;
    }

    public AlertDialogBuilder setButtonColor(int colorRes) {
        return setButtonTextColor(colorRes);
    }

    public AlertDialogBuilder setDismissListener(DialogButtonListener listener) {
        dismissListener = listener;
        return this;
    }

    // cancelling
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setCancelableFlag(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder setCancelEnabled(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder withCancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder setOutsideCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public AlertDialogBuilder setTouchOutsideCancel(boolean cancelable) {
        return setOutsideCancelable(cancelable);
    }

    // list dialog
    public AlertDialogBuilder setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        if (type != TYPE_LIST) {
            type = TYPE_LIST;
        }
        return this;
    }

    public AlertDialogBuilder withItems(List<String> items) {
        return setItems(items);
    }

    public AlertDialogBuilder items(List<String> items) {
        return setItems(items);
    }

    public AlertDialogBuilder setOnItemClickListener(ListItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public AlertDialogBuilder withOnItemClickListener(ListItemClickListener listener) {
        return setOnItemClickListener(listener);
    }

    public AlertDialogBuilder itemClickListener(ListItemClickListener listener) {
        return setOnItemClickListener(listener);
    }

    public AlertDialogBuilder setVisibleItemCount(int count) {
        visibleItemCount = count;
        return this;
    }

    public AlertDialogBuilder setMaxVisibleItems(int count) {
        return setVisibleItemCount(count);
    }

    public AlertDialogBuilder withVisibleItemCount(int count) {
        return setVisibleItemCount(count);
    }

    public AlertDialogBuilder maxVisibleItems(int count) {
        return setVisibleItemCount(count);
    }

    /** The dialog this builder shows. */
    public Dialog getDialog() {
        return dialog;
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public AlertDialogBuilder show() {
        dialog.setContentView(build());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
        return this;
    }

    private View build() {
        Context context = dialog.getContext(); // the dialog's theme: its text reads on its panel
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);
        }
        if (type == TYPE_PROGRESS) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(new ProgressBar(context));
            messageView = new TextView(context);
            messageView.setText(message);
            row.addView(messageView);
            root.addView(row);
            return root;
        }
        if (type == TYPE_LIST) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
            list.setOnItemClickListener(itemClickListener);
            int rowHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
            int rows = visibleItemCount > 0 ? Math.min(visibleItemCount, items.size()) : items.size();
            root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    rows * rowHeight));
            return root;
        }
        messageView = new TextView(context);
        messageView.setText(message);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        boolean showLeft = leftVisible != null ? leftVisible : (leftText != null || leftListener != null);
        boolean showRight = rightVisible != null ? rightVisible : true;
        if (showLeft) {
            buttons.addView(button(leftText, android.R.string.cancel, leftColorRes, leftListener),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (showRight) {
            buttons.addView(button(rightText, android.R.string.ok, rightColorRes, rightListener),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        return root;
    }

    private Button button(CharSequence text, int defaultText, int colorRes, final DialogButtonListener listener) {
        Button button = new Button(context);
        if (text != null) {
            button.setText(text);
        } else {
            button.setText(defaultText);
        }
        if (colorRes != 0) {
            button.setTextColor(context.getResources().getColor(colorRes));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button without a listener only closes the dialog; listeners close it themselves.
                if (listener != null) {
                    listener.onClick(AlertDialogBuilder.this);
                } else {
                    dismiss();
                }
            }
        });
        return button;
    }
}
