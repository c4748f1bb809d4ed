/*
 * Groups the integer resource ids that SwipeMenuListView passes to Context.getString,
 * LayoutInflater.inflate and findViewById to build and label its pull-to-refresh header and
 * load-more footer.
 */
package com.solnorix.swipemenulistview;

public final class ResourceIds {
	/**
	 * String ids for the header and footer prompts, looked up through the view's Context each time
	 * a header or footer state changes.
	 */
	public static final class StringIds {
		public static final int final_update_time = 0x7f060123;
		public static final int last_update = 0x7f06017e;
		public static final int listview_foot_loading = 0x7f060184;
		public static final int loading_data = 0x7f06018b;
		public static final int no_more_data = 0x7f0601a6;
		public static final int pull_to_refresh = 0x7f060219;
		public static final int refreshing = 0x7f060231;
		public static final int release_to_refresh = 0x7f060234;
	}
	public static final class LayoutIds {
		public static final int listview_foot = 0x7f030076;
		public static final int listview_head = 0x7f030077;
	}
	/**
	 * View ids found with findViewById inside inflated layouts; initFooter uses the foot_ pair on
	 * the listview_foot layout.
	 */
	public static final class IdResources {
		public static final int foot_progress = 0x7f0c022d;
		public static final int foot_promt = 0x7f0c022e;
		public static final int head_arrowImageView = 0x7f0c0230;
		public static final int head_contentLayout = 0x7f0c022f;
		public static final int head_progressBar = 0x7f0c0231;
		public static final int head_tipsTextView = 0x7f0c0232;
	}
}
