// Stand-in for the maker's dialog library CommonDialog: icon, title, message and two buttons,
// built in code.
package com.solnorix.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnorix.dialog.listener.DialogButtonClickListener;
import com.solnorix.dialog.model.DialogLevel;

public class CommonDialog extends BaseDialog {

    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final Button leftButton;
    private final Button rightButton;
    private DialogButtonClickListener listener;

    public CommonDialog(Context context, int theme) {
        super(context, theme);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_dialog_alert);
        title = new TextView(context);
        message = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        leftButton = new Button(context);
        rightButton = new Button(context);
        buttons.addView(leftButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(rightButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(icon);
        root.addView(title);
        root.addView(message);
        root.addView(buttons);
        setContentView(root);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onLeftButtonClick(CommonDialog.this, v);
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRightButtonClick(CommonDialog.this, v);
                }
            }
        });
    }

    public void setMessageText(CharSequence text) {
        message.setText(text);
    }

    public void setMessageTextSize(float size) {
        message.setTextSize(size);
    }

    public void setTitleText(int resId) {
        title.setText(resId);
    }

    public void setLeftButtonText(int resId) {
        leftButton.setText(resId);
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
    }

    public void setDialogLevel(DialogLevel level) {
        title.setTextColor(level.titleColor);
    }

    public void setIconVisibility(int visibility) {
        icon.setVisibility(visibility);
    }

    public void setOnButtonClickListener(DialogButtonClickListener listener) {
        this.listener = listener;
    }
}
