// Stand-in for the admin commons library's ViewClickListener: OnSingleClickListener under
// another callback name.
package com.solnorix.admin.commons.listener;

import android.view.View;

public abstract class ViewClickListener extends OnSingleClickListener {

    @Override
    public final void onSingleClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
