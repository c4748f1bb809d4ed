package com.solnorix.swipemenulistview;

/**
 * Told when the list is scrolled to its footer with footer loading enabled.
 */
public interface FooterRefreshListener {
    void onFooterRefresh();
}
