// Stand-in for the maker's dialog library: button callbacks of a two-button dialog.
package com.solnorix.dialog.listener;

import android.view.View;

import com.solnorix.dialog.BaseDialog;

public interface DialogButtonClickListener {

    void onLeftButtonClick(BaseDialog dialog, View view);

    void onRightButtonClick(BaseDialog dialog, View view);
}
