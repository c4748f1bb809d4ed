/*
 * Generic RecyclerView adapter over a list of typed ListItems, where each item's type is its view
 * type. createItemView takes the layout and holder from subclass overrides first and
 * ItemViewFactory second. bindItem then passes the item, its position and the list size to the
 * holder. Type 201 fills a whole row in grid and staggered-grid layouts, and subclasses supply
 * convertItems for addItems.
 */
package com.solnorix.etc.adapter2;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<T extends ListItem> extends RecyclerView.Adapter {

    public int spanSize = 0;
    protected Context context;
    private List<T> items;
    private OnItemClickListener<T> clickListener;

    /**
     * The public constructor passes a new empty ArrayList, so items is never null on that path.
     */
    private ItemListAdapter(Context context, List<T> objects) {
        this.context = context;
        items = objects;
    }

    public ItemListAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With no items the type falls back to the base adapter's default.
        return items != null && !items.isEmpty() ? items.get(position).type : super.getItemViewType(position);
    }

    public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
        int resource;
        ItemViewHolder item = null;
        // An empty list, or a type with no layout from either source, yields a null holder.
        // Example: viewType 1 with no override resolves to item_list_open_card and a
        // CardViewHolder.
        if (items != null && items.size() > 0) {
            if (getLayoutRes(viewType) != 0) {
                resource = getLayoutRes(viewType);
            } else {
                resource = ItemViewFactory.getLayoutRes(viewType);
            }
            if (resource != 0) {
                View view = LayoutInflater.from(context).inflate(resource, parent, false);
                // A non-null subclass holder wins; otherwise the factory decides, and it returns
                // null for types other than 1 and 201.
                item = createHolder(viewType, view) != null ? createHolder(viewType, view) : ItemViewFactory.createViewHolder(viewType, view);
            }
        }
        return item;
    }

    protected int getLayoutRes(int viewType) {
        return 0;
    }

    protected ItemViewHolder createHolder(int viewType, View view) {
        return null;
    }

    public void bindItem(ItemViewHolder holder, int position) {
        if (items != null && items.size() > 0 && holder != null) {
            holder.bind(items.get(position), position, items.size());
        }
        // The listener is attached again on every bind, so a listener set later reaches rows as
        // they are rebound.
        if (clickListener != null && holder != null) {
            holder.setClickListener(clickListener);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            // With a span count of 3, a type 201 position gets span 3 and fills the row, and every
            // other position gets 1.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // type 201 is a header that takes the whole row
                    return getItemViewType(position) == 201 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        applyFullSpan((ItemViewHolder) holder);
    }

    public void applyFullSpan(ItemViewHolder holder) {
        // The base attach call is made here, standing in for the super call in
        // onViewAttachedToWindow.
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = ((StaggeredGridLayoutManager.LayoutParams) lp);
            // A holder that has not been bound has no item and keeps its current full-span
            // setting.
            if (holder.item != null) {
                p.setFullSpan(holder.item.type == 201);
            }
        }
    }

    public abstract List<T> convertItems(List objects, int layoutType);

    public void setClickListener(OnItemClickListener<T> listener) {
        clickListener = listener;
    }

    /**
     * Valid indices run from 0 to size inclusive, and size appends; out-of-range indices are
     * ignored silently. Neither add method notifies the RecyclerView.
     */
    public void addItem(T item, int index) {
        if (items != null && index <= items.size() && index >= 0) {
            items.add(index, item);
        }
    }

    public void addItems(List objects, int layoutType) {
        if (items != null) {
            List<T> data = convertItems(objects, layoutType);
            items.addAll(data);
        }
    }
}
