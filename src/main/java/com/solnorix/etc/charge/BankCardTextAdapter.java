/*
 * Feeds a list of strings into an Android list view, one text row per string, and reuses recycled
 * rows through a holder kept in each row's tag.
 */
package com.solnorix.etc.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnorix.phantom.plugin.etcmanager.R;

import java.util.List;

public class BankCardTextAdapter extends BaseAdapter {
  private final Context context;
  private final List<String> items;

  BankCardTextAdapter(final Context context, final List<String> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {
    // A null list is treated as empty, so the view asks for no rows.
    return items == null ? 0 : items.size();
  }

  @Override
  public Object getItem(final int position) {
    return items == null ? "" : items.get(position);
  }

  @Override
  public long getItemId(final int i) {
    return i;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    TextItemViewHolder textItemViewHolder;
    // A new row is inflated only when the list view has none to recycle; otherwise the holder
    // saved in the tag supplies the text view without another lookup.
    if (view == null) {
      textItemViewHolder = new TextItemViewHolder();
      view = LayoutInflater.from(context).inflate(R.layout.list_bank_item_text, null);
      textItemViewHolder.textView = (TextView) view.findViewById(R.id.textView);
      view.setTag(textItemViewHolder);
    } else {
      textItemViewHolder = (TextItemViewHolder) view.getTag();
    }
    String name = items.get(position);
    textItemViewHolder.textView.setText(name);
    view.setBackgroundResource(R.drawable.list_selector);
    return view;
  }

  public static class TextItemViewHolder {
    private TextView textView;
  }


}
