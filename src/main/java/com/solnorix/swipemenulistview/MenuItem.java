/*
 * One TextView is added per SwipeMenuItem, in the menu's order. Each has a centred white title,
 * the item's width and full height, and all share this view as their click listener.
 */
package com.solnorix.swipemenulistview;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The menu view of one row: a button per SwipeMenuItem. A click reports the row position and the
 * button index to the adapter.
 */
public class MenuItem extends LinearLayout implements View.OnClickListener {

    private final SwipeMenu menu;
    private final MenuAdapter adapter;
    /**
     * This stays 0 until setPosition is called.
     */
    private int position;

    public MenuItem(SwipeMenu menu, MenuAdapter adapter) {
        super(menu.getContext());
        this.menu = menu;
        this.adapter = adapter;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextColor(Color.WHITE);
            // When an item has no background, the TextView keeps its default.
            if (item.getBackground() != null) {
                button.setBackground(item.getBackground());
            }
            button.setOnClickListener(this);
            addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the buttons are children of this view, so the child index equals the item's index
        // in getMenuItems.
        adapter.onItemClick(this, menu, indexOfChild(v));
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
