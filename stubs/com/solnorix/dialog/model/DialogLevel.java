// Stand-in for the maker's dialog library: dialog levels (the title colour follows the level).
package com.solnorix.dialog.model;

public enum DialogLevel {
    ALERT(0xFFFF3B30);

    public final int titleColor;

    DialogLevel(int titleColor) {
        this.titleColor = titleColor;
    }
}
