/*
 * Default view-type table for ItemListAdapter. Type 1 maps to the open-card row layout and
 * CardViewHolder, and type 201 maps to the header layout and HeadViewHolder.
 */
package com.solnorix.etc.adapter2;

import android.view.View;

import com.solnorix.etc.adapter.item.CardViewHolder;
import com.solnorix.etc.adapter.item.HeadViewHolder;
import com.solnorix.phantom.plugin.etcmanager.R;

public class ItemViewFactory {

    public static ItemViewHolder createViewHolder(int viewType, View view) {
        ItemViewHolder itemViewHolder = null;
        switch (viewType) {
            case 1:
                itemViewHolder = new CardViewHolder(view);
                break;
            case 201:
                itemViewHolder = new HeadViewHolder(view);
                break;
            // Any other type gives a null holder here and layout 0 below, which the adapter treats
            // as nothing to inflate.
            default:
                break;
        }
        return itemViewHolder;
    }

    public static int getLayoutRes(int viewType) {
        int layoutRes = 0;
        switch (viewType) {
            case 1:
                layoutRes = R.layout.item_list_open_card;
                break;
            case 201:
                layoutRes = R.layout.item_list_open_card_head;
                break;
            default:
                break;
        }
        return layoutRes;
    }
}
