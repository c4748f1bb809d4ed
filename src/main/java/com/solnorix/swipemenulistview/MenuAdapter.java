/*
 * getView wraps each row's content in a SwipeItemView, together with a MenuItem built from a new
 * SwipeMenu that createMenu fills. Every other ListAdapter call is forwarded to the wrapped
 * adapter, so counts, ids, view types, enabled states and observers are all that adapter's. Button
 * clicks come back through onItemClick.
 */
package com.solnorix.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list adapter so each row carries a swipe menu built by createMenu.
 */
public abstract class MenuAdapter implements WrapperListAdapter {

    private final Context context;
    private final ListAdapter adapter;

    public MenuAdapter(Context context, ListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public abstract void createMenu(SwipeMenu menu);

    public abstract void onItemClick(MenuItem item, SwipeMenu menu, int index);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeItemView layout;
        if (convertView == null) {
            // For a new row, the content is built without a recycled view, and each row gets its
            // own menu.
            View contentView = adapter.getView(position, null, parent);
            SwipeMenu menu = new SwipeMenu(context);
            createMenu(menu);
            layout = new SwipeItemView(contentView, new MenuItem(menu, this));
        } else {
            // The recycled row is assumed to be a SwipeItemView, since this adapter returns only
            // those. Its menu is closed so the row does not show an open menu from its previous
            // position.
            layout = (SwipeItemView) convertView;
            layout.closeMenu();
            View contentView = adapter.getView(position, layout.getContentView(), parent);
            // If the wrapped adapter returned a different content view, the old wrapper still
            // holds the old content, so a new wrapper and menu are built.
            if (contentView != layout.getContentView()) {
                SwipeMenu menu = new SwipeMenu(context);
                createMenu(menu);
                layout = new SwipeItemView(contentView, new MenuItem(menu, this));
            }
        }
        // The position is set in every branch, so clicks refer to the row that is shown now.
        layout.setPosition(position);
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        // View types are forwarded, so the list hands back a recycled row whose content type
        // matches the position's type.
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers sit on the wrapped adapter, so its change notifications reach the list
        // directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
