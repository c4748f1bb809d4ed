/*
 * Callback given the clicked view, its bound item and adapter position.
 */
package com.solnorix.etc.adapter2;

import android.view.View;

public interface OnItemClickListener<T extends ListItem> {

    public void onItemClick(View view, T item, int position);
}
