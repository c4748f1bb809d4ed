package com.solnorix.etc;

import com.solnorix.phantom.plugin.etcmanager.R;

/**
 * Styleable arrays of the app's custom views, read by index.
 */
public final class AppResources {

    public static final class Styleable {
        public static final int[] ApplyCommonView = R.styleable.ApplyCommonView;
    }
}
