// Stand-in for the maker's dialog library resource ids.
package com.solnorix.dialog;

public final class DialogResIds {

    private DialogResIds() {
    }

    public static final class StyleIds {
        public static final int Dialog_Style = android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }
}
