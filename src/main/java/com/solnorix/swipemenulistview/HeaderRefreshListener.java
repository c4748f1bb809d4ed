package com.solnorix.swipemenulistview;

/**
 * Told when the pulled header is released past its threshold.
 */
public interface HeaderRefreshListener {
    void onHeaderRefresh();
}
