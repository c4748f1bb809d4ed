/*
 * Plain holder for one button's title, background drawable and width; the setters store values as
 * given with no checks, and width stays 0 until set.
 */
package com.solnorix.swipemenulistview;

import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: title, background and width in pixels.
 */
public class SwipeMenuItem {

    private String title;
    private Drawable background;
    private int width;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
