// Stand-in for the maker's dialog library: the base of its dialogs.
package com.solnorix.dialog;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
