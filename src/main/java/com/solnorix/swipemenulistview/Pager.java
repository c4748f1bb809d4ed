package com.solnorix.swipemenulistview;

/**
 * Paging state handed to SwipeMenuListView.setPage.
 */
public class Pager {
}
