/*
 * Binds a list of strings to rows of item_selector. A recycled row is reused when the list passes
 * one; otherwise a new row is inflated.
 */
package com.solnorix.etc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.List;

/**
 * Shows one string per row.
 */
public class SelectorAdapter extends BaseListAdapter<String> {

    /**
     * The items go to BaseListAdapter, which provides the inflater and getItem used below.
     */
    public SelectorAdapter(Context context, List<String> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself; parent still supplies the
        // layout params.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_selector, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_selector_item)).setText(getItem(position));
        return convertView;
    }
}
