// Stand-in for the admin commons library's AntiShakeListener: OnSingleClickListener under
// another callback name.
package com.solnorix.admin.commons.listener;

import android.view.View;

public abstract class AntiShakeListener extends OnSingleClickListener {

    @Override
    public final void onSingleClick(View v) {
        onResult(v);
    }

    public abstract void onResult(View v);
}
