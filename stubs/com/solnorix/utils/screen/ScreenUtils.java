// Stand-in for the maker's ScreenUtils: screen size in pixels.
package com.solnorix.utils.screen;

import android.content.Context;
import android.graphics.Point;

import com.solnorix.utils.display.DisplayUtils;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static Point getScreenSize(Context context) {
        return DisplayUtils.getScreenSize(context);
    }
}
