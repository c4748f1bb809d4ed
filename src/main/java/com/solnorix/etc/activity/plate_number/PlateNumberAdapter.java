/*
 * Supplies an array of strings to the plate keyboard grid. setItems swaps the whole array and
 * notifies the grid to redraw. getView reuses views through the ViewHolder tag and picks a
 * background per cell: backspace, white for empty strings, or the normal key drawable.
 */
package com.solnorix.etc.activity.plate_number;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;
import com.solnorix.utils.text.StringUtils;

public class PlateNumberAdapter extends BaseAdapter {
    private final Context context;
    private String[] items;
    /**
     * When true, the last position is drawn as the backspace key, matching the activity's check of
     * count-1.
     */
    private final boolean showDeleteItem;

    public PlateNumberAdapter(Context context, String[] items, boolean showDeleteItem) {
        this.context = context;
        this.items = items;
        this.showDeleteItem = showDeleteItem;
    }

    public void setItems(String[] items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return items == null ? 0 : items.length;
    }

    public Object getItem(int arg0) {
        // With a null array this returns an empty string; otherwise the index must be in range.
        return items == null ? "" : items[arg0];
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New views store their TextView in a tag holder, so recycled views skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.choose_plate_number_item, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.textView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // items is not null-checked here because getCount returns 0 for null, so the grid requests
        // no views then.
        String item = items[position];

        // The backspace check comes first, so the last cell gets the backspace background even if
        // its text is empty.
        if (showDeleteItem && position == items.length - 1) {
            convertView.setBackgroundResource(R.drawable.btn_backspace);
        } else if (StringUtils.isEmpty(item)) {
            convertView.setBackgroundColor(Color.WHITE);
        } else {
            convertView.setBackgroundResource(R.drawable.choose_plate_number_item_bg);
        }
        holder.textView.setText(item);

        return convertView;
    }

    public static class ViewHolder {
        public TextView textView;
    }
}
