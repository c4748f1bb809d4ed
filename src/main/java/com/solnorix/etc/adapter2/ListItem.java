/*
 * Row model pairing a view type with optional data of any kind.
 */
package com.solnorix.etc.adapter2;

public class ListItem<T> {

    public int type;
    public T data;

    public ListItem(int type) {
        this.type = type;
    }

    public ListItem(int type, T data) {
        this.type = type;
        this.data = data;
    }
}
