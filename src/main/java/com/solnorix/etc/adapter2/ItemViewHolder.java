/*
 * Base row holder: bind stores the item, its position and the list size, then calls bindContent so
 * subclasses can draw from those fields.
 */
package com.solnorix.etc.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ItemViewHolder<T extends ListItem> extends RecyclerView.ViewHolder {
    protected T item;
    protected int position;
    protected int itemCount;

    private OnItemClickListener<T> clickListener;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    protected void bind(T item, int position, int itemCount) {
        this.item = item;
        this.position = position;
        this.itemCount = itemCount;
        bindContent();
    }

    protected void setClickListener(final OnItemClickListener<T> clickListener) {
        this.clickListener = clickListener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item and position are read at click time, so a recycled holder reports its
                // latest binding, not the one it had when the listener was set.
                ItemViewHolder.this.clickListener.onItemClick(v, item, position);
            }
        });
    }

    public abstract void bindContent();

}
