/*
 * Holder for the full-row header type 201; its layout is static, so binding sets nothing.
 */
package com.solnorix.etc.adapter.item;

import android.view.View;

import com.solnorix.etc.adapter2.ItemViewHolder;
import com.solnorix.etc.adapter2.ListItem;

public class HeadViewHolder extends ItemViewHolder<ListItem<String>> {
    public HeadViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindContent() {
    }
}
