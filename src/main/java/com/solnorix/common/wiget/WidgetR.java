/*
 * Collects integer identifiers for a widget library into one holder, grouped by kind into nested
 * classes for colors, dimensions, drawables, view ids, layouts, strings and styleable attribute
 * sets. Nothing here runs: every member is a static final int or a static final int array. Callers
 * read values by qualified name, such as WidgetR.ColorRes.white. Each group's values share one
 * leading prefix that differs between groups, so no id from one group equals an id from another.
 * Styleable is the only group whose entries depend on each other, because each of its arrays is
 * paired with index constants that must point at the right slot.
 */
package com.solnorix.common.wiget;

/**
 * Holds no instance state. Being final with only nested static classes, it acts purely as a
 * namespace for the groups below.
 */
public final class WidgetR {

	/**
	 * Color ids, all with the prefix 0x7f0a and listed in ascending value order.
	 */
	public static final class ColorRes {

		/**
		 * These are static final ints set from literals, so Java copies each value into every
		 * class that reads it at compile time. Changing a number here does not reach already
		 * compiled callers until they are rebuilt.
		 */
		public static final int ac1 = 0x7f0a0005;
		public static final int ac2 = 0x7f0a0006;
		public static final int ac3 = 0x7f0a0007;
		public static final int ac4 = 0x7f0a0008;
		public static final int ac5 = 0x7f0a0009;
		public static final int ac6 = 0x7f0a000a;
		public static final int ac7 = 0x7f0a000b;
		public static final int bg_list_footer = 0x7f0a0014;
		public static final int bg_list_header = 0x7f0a0015;
		public static final int colorAccent = 0x7f0a004c;
		public static final int colorPrimary = 0x7f0a004d;
		public static final int colorPrimaryDark = 0x7f0a004e;
		public static final int fbutton_default_color = 0x7f0a0091;
		public static final int fbutton_default_disable_color = 0x7f0a0092;
		public static final int fbutton_default_disable_shadow_color = 0x7f0a0093;
		public static final int fbutton_default_shadow_color = 0x7f0a0094;
		public static final int listpress = 0x7f0a00b1;
		public static final int mc1 = 0x7f0a00c3;
		public static final int mc2 = 0x7f0a00c4;
		public static final int mc2_50f = 0x7f0a00c5;
		public static final int mc3 = 0x7f0a00c6;
		public static final int mc4 = 0x7f0a00c7;
		public static final int white = 0x7f0a0107;

	}

	/**
	 * Dimension ids, all with the prefix 0x7f07. The hex tails are written in upper case here and
	 * lower case in ColorRes, which makes no difference to the int values.
	 */
	public static final class DimenRes {
		public static final int activity_horizontal_margin = 0x7f070050;
		public static final int activity_vertical_margin = 0x7f070051;
		public static final int fab_actions_spacing = 0x7f0700AA;
		public static final int fab_icon_size = 0x7f0700AB;
		public static final int fab_labels_margin = 0x7f0700AC;
		public static final int fab_margin = 0x7f0700AD;
		public static final int fab_plus_icon_size = 0x7f0700AE;
		public static final int fab_plus_icon_stroke = 0x7f0700AF;
		public static final int fab_shadow_offset = 0x7f0700B0;
		public static final int fab_shadow_radius = 0x7f0700B1;
		public static final int fab_size_mini = 0x7f0700B2;
		public static final int fab_size_normal = 0x7f0700B3;
		public static final int fab_stroke_width = 0x7f0700B4;
		public static final int fbutton_default_conner_radius = 0x7f0700B5;
		public static final int fbutton_default_padding_bottom = 0x7f0700B6;
		public static final int fbutton_default_padding_left = 0x7f0700B7;
		public static final int fbutton_default_padding_right = 0x7f0700B8;
		public static final int fbutton_default_padding_top = 0x7f0700B9;
		public static final int fbutton_default_shadow_height = 0x7f0700BA;
		public static final int padding_center = 0x7f0700EA;
		public static final int spacing_10 = 0x7f0700ED;
		public static final int spacing_15 = 0x7f0700EE;
		public static final int spacing_20 = 0x7f0700EF;
		public static final int spacing_30 = 0x7f0700F0;
		public static final int spacing_40 = 0x7f0700F1;
		public static final int spacing_ss_huge = 0x7f0700F6;
		public static final int t1 = 0x7f0700FB;
		public static final int t2 = 0x7f0700FC;
		public static final int t2_dp = 0x7f0700FD;
		public static final int t3 = 0x7f0700FE;
		public static final int t4 = 0x7f0700FF;
		public static final int t4_dp = 0x7f070100;
		public static final int t5 = 0x7f070101;
		public static final int t6 = 0x7f070102;
		public static final int title_text_size = 0x7f070106;
		public static final int toast_padding_horizontal = 0x7f070107;
		public static final int toast_padding_vertical = 0x7f070108;
		public static final int wlqq_bar_text_size = 0x7f07011E;
		public static final int wlqq_first_text_size = 0x7f070122;
		public static final int wlqq_title_bar_control_margin = 0x7f070126;
		public static final int wlqq_title_bar_height = 0x7f070127;
		public static final int wlqq_title_bar_text_size = 0x7f070128;
	}

	/**
	 * Drawable ids, all with the prefix 0x7f02. Unlike ColorRes, the listing is not in value
	 * order: mc2 at 0x7f02015C sits between 0x7f020102 and 0x7f020128.
	 */
	public static final class DrawableRes2 {

		public static final int bg_btn_bluesolid = 0x7f020068;
		public static final int bg_custom_dialog = 0x7f020071;
		public static final int btn_blue_solid_disable = 0x7f020089;
		public static final int btn_bluesolid_normal = 0x7f02008C;
		public static final int btn_bluesolid_press = 0x7f02008D;
		public static final int car_01 = 0x7f02009A;
		public static final int car_02 = 0x7f02009B;
		public static final int car_03 = 0x7f02009C;
		public static final int car_04 = 0x7f02009D;
		public static final int car_05 = 0x7f02009E;
		public static final int car_06 = 0x7f02009F;
		public static final int first_in_c1 = 0x7f0200B9;
		public static final int first_in_c2 = 0x7f0200BA;
		public static final int first_in_c3 = 0x7f0200BB;
		public static final int first_in_c4 = 0x7f0200BC;
		public static final int first_in_c5 = 0x7f0200BD;
		public static final int first_in_c6 = 0x7f0200BE;
		public static final int icon_blue = 0x7f0200D8;
		public static final int list_error_img = 0x7f020102;
		/**
		 * Shares its name with ColorRes.mc2 but holds a different value (0x7f02015C against
		 * 0x7f0a00c4). If both are statically imported, a bare mc2 becomes ambiguous, so refer to
		 * it through its class.
		 */
		public static final int mc2 = 0x7f02015C;
		public static final int shape_cricle_mbutton = 0x7f020128;
		public static final int shape_cricle_mbutton_blue = 0x7f020129;
		public static final int test_shape = 0x7f020139;
		public static final int text_normal = 0x7f02013A;
		public static final int title_btn_normal = 0x7f02013C;
		public static final int title_btn_pressed = 0x7f02013D;
		public static final int wb_back_btn_normal = 0x7f02014F;
		public static final int wb_back_btn_pressed = 0x7f020150;

	}

	/**
	 * View id constants, all with the prefix 0x7f0C. All 38 values are distinct, although the
	 * listing is not in value order (down, at 0x7f0C002B, follows detail_btn at 0x7f0C0297).
	 * Entries named like directions or visibility states are plain ints here and carry no
	 * behaviour of their own.
	 */
	public static final class IdRes {
		public static final int BOTTOM = 0x7f0C002C;
		public static final int CENTER = 0x7f0C002D;
		public static final int TOP = 0x7f0C002E;
		public static final int content = 0x7f0C0153;
		public static final int detail_btn = 0x7f0C0297;
		public static final int down = 0x7f0C002B;
		public static final int empt_data = 0x7f0C021D;
		public static final int empty_img = 0x7f0C021C;
		public static final int fab_expand_menu_button = 0x7f0C000C;
		public static final int fab_label = 0x7f0C000D;
		public static final int firstInImg = 0x7f0C0221;
		public static final int foot_progress = 0x7f0C022D;
		public static final int foot_promt = 0x7f0C022E;
		public static final int gone = 0x7f0C003A;
		public static final int head_arrowImageView = 0x7f0C0230;
		public static final int head_contentLayout = 0x7f0C022F;
		public static final int head_progressBar = 0x7f0C0231;
		public static final int head_tipsTextView = 0x7f0C0232;
		public static final int hint_text = 0x7f0C0296;
		public static final int invisible = 0x7f0C003B;
		public static final int left = 0x7f0C0029;
		public static final int left_btn_container = 0x7f0C0294;
		public static final int left_view = 0x7f0C0234;
		public static final int listReloadBtn = 0x7f0C0220;
		public static final int load_error_img = 0x7f0C021E;
		public static final int load_error_tip = 0x7f0C021F;
		public static final int middle_view = 0x7f0C0233;
		public static final int mini = 0x7f0C0028;
		public static final int normal = 0x7f0C0018;
		public static final int right = 0x7f0C002A;
		public static final int right_btn_container = 0x7f0C0295;
		public static final int right_view = 0x7f0C0235;
		public static final int tips = 0x7f0C0201;
		public static final int title = 0x7f0C0048;
		public static final int title_container = 0x7f0C0293;
		public static final int toast_text = 0x7f0C01EB;
		public static final int up = 0x7f0C0016;
		public static final int visible = 0x7f0C003C;

	}

	/**
	 * Layout ids, all with the prefix 0x7f03. full_toast_layout at 0x7f030064 is listed after
	 * entries with higher values, so position in the list says nothing about value.
	 */
	public static final class LayoutRes2 {
		public static final int custom_toast = 0x7f030058;
		public static final int list_empty_layout = 0x7f030070;
		public static final int list_error_view_layout = 0x7f030071;
		public static final int list_first_in_view_layout = 0x7f030072;
		public static final int listview_foot = 0x7f030076;
		public static final int listview_head = 0x7f030077;
		public static final int full_toast_layout = 0x7f030064;
		public static final int menu_animation_button = 0x7f030079;
		public static final int wlqq_widget_base_title_bar = 0x7f0300A4;
		public static final int wlqq_widget_network_hint = 0x7f0300A5;
	}

	/**
	 * String ids, all with the prefix 0x7f06 and listed in ascending value order.
	 */
	public static final class StringRes2 {
		public static final int action_settings = 0x7f060025;
		public static final int app_name = 0x7f060039;
		public static final int back = 0x7f060040;
		public static final int empty_data_tip = 0x7f060100;
		public static final int final_update_time = 0x7f060123;
		public static final int last_update = 0x7f06017E;
		public static final int list_load_error = 0x7f060182;
		public static final int list_reload_refresh = 0x7f060183;
		public static final int listview_foot_loading = 0x7f060184;
		public static final int listview_loading = 0x7f060185;
		public static final int loading_data = 0x7f06018B;
		public static final int no_more_data = 0x7f0601A6;
		public static final int no_network_tip = 0x7f0601A7;
		public static final int pull_to_refresh = 0x7f060219;
		public static final int refreshing = 0x7f060231;
		public static final int release_to_refresh = 0x7f060234;
		public static final int view_detail = 0x7f0602B9;

	}

	/**
	 * Each int[] here lists attribute ids in ascending, consecutive order. The int constants after
	 * it, named Array_attr, are indexes into that array, and a lookup reads Array[index]. For
	 * example, FlatButton_cornerRadius is 6, so it selects FlatButton[6], which is 0x7f0100C1. The
	 * indexes are not declared in array order, but for every array each index from 0 to length
	 * minus 1 appears exactly once. Adding or removing an element means renumbering the matching
	 * indexes; otherwise a name addresses another attribute or runs past the end.
	 */
	public static final class Styleable {

		/**
		 * Seven ids from 0x7f0100BB to 0x7f0100C1, so slot i holds 0x7f0100BB plus i.
		 * shadowEnabled takes index 0 and cornerRadius takes index 6.
		 */
		public static final int[] FlatButton = { 0x7f0100BB, 0x7f0100BC, 0x7f0100BD, 0x7f0100BE, 0x7f0100BF, 0x7f0100C0,
				0x7f0100C1 };
		public static final int FlatButton_buttonColor = 1;
		public static final int FlatButton_cornerRadius = 6;
		public static final int FlatButton_disableColor = 3;
		public static final int FlatButton_disableShadowColor = 4;
		public static final int FlatButton_shadowColor = 2;
		public static final int FlatButton_shadowEnabled = 0;
		public static final int FlatButton_shadowHeight = 5;
		/**
		 * Eight ids from 0x7f0100C2 to 0x7f0100C9, starting right after FlatButton's last id.
		 * fab_expandDirection, at index 7, maps to the final element 0x7f0100C9.
		 */
		public static final int[] FloatingActionsMenu = { 0x7f0100C2, 0x7f0100C3, 0x7f0100C4, 0x7f0100C5, 0x7f0100C6,
				0x7f0100C7, 0x7f0100C8, 0x7f0100C9 };
		public static final int FloatingActionsMenu_fab_addButtonColorNormal = 1;
		public static final int FloatingActionsMenu_fab_addButtonColorPressed = 0;
		public static final int FloatingActionsMenu_fab_addButtonPlusIconColor = 3;
		public static final int FloatingActionsMenu_fab_addButtonSize = 2;
		public static final int FloatingActionsMenu_fab_addButtonStrokeVisible = 4;
		public static final int FloatingActionsMenu_fab_expandDirection = 7;
		public static final int FloatingActionsMenu_fab_labelStyle = 5;
		public static final int FloatingActionsMenu_fab_labelsPosition = 6;
		/**
		 * Sixteen ids from 0x7f0100CA to 0x7f0100D9, continuing the run from FloatingActionsMenu.
		 * For example, text_offset at index 14 selects 0x7f0100CA + 14 = 0x7f0100D8.
		 */
		public static final int[] HorizontalFlowChartView = { 0x7f0100CA, 0x7f0100CB, 0x7f0100CC, 0x7f0100CD, 0x7f0100CE,
				0x7f0100CF, 0x7f0100D0, 0x7f0100D1, 0x7f0100D2, 0x7f0100D3, 0x7f0100D4, 0x7f0100D5, 0x7f0100D6,
				0x7f0100D7, 0x7f0100D8, 0x7f0100D9 };
		/**
		 * Indexes run 0 to 15. circle_sum takes 0 and touchable takes 15, the last slot, which is
		 * 0x7f0100D9.
		 */
		public static final int HorizontalFlowChartView_big_circle_radius = 1;
		public static final int HorizontalFlowChartView_big_color = 6;
		public static final int HorizontalFlowChartView_big_line_height = 4;
		public static final int HorizontalFlowChartView_big_line_width = 3;
		public static final int HorizontalFlowChartView_circle_sum = 0;
		public static final int HorizontalFlowChartView_has_text = 8;
		public static final int HorizontalFlowChartView_loading_rate = 12;
		public static final int HorizontalFlowChartView_small_circle_radius = 2;
		public static final int HorizontalFlowChartView_small_color = 7;
		public static final int HorizontalFlowChartView_small_line_height = 5;
		public static final int HorizontalFlowChartView_text_color = 9;
		public static final int HorizontalFlowChartView_text_gravity = 13;
		public static final int HorizontalFlowChartView_text_offset = 14;
		public static final int HorizontalFlowChartView_text_size = 10;
		public static final int HorizontalFlowChartView_touch_circle_color = 11;
		public static final int HorizontalFlowChartView_touchable = 15;
		/**
		 * Six ids from 0x7f010109 to 0x7f01010E. This run does not continue from 0x7f0100D9, so
		 * the arrays together are not one unbroken sequence. border_width, at index 1, selects
		 * 0x7f01010A.
		 */
		public static final int[] RoundImageView = { 0x7f010109, 0x7f01010A, 0x7f01010B, 0x7f01010C, 0x7f01010D,
				0x7f01010E };
		public static final int RoundImageView_border = 0;
		public static final int RoundImageView_border_color = 2;
		public static final int RoundImageView_border_width = 1;
		public static final int RoundImageView_shadow = 3;
		public static final int RoundImageView_shadow_color = 4;
		public static final int RoundImageView_shadow_radius = 5;
		/**
		 * Thirty-two ids from 0x7f010127 to 0x7f010146, the largest array in this group. Its
		 * indexes below cover 0 through 31 once each.
		 */
		public static final int[] TitleBarWidget = { 0x7f010127, 0x7f010128, 0x7f010129, 0x7f01012A, 0x7f01012B, 0x7f01012C,
				0x7f01012D, 0x7f01012E, 0x7f01012F, 0x7f010130, 0x7f010131, 0x7f010132, 0x7f010133, 0x7f010134,
				0x7f010135, 0x7f010136, 0x7f010137, 0x7f010138, 0x7f010139, 0x7f01013A, 0x7f01013B, 0x7f01013C,
				0x7f01013D, 0x7f01013E, 0x7f01013F, 0x7f010140, 0x7f010141, 0x7f010142, 0x7f010143, 0x7f010144,
				0x7f010145, 0x7f010146 };
		/**
		 * The left button, title and right button each get a matching set of slots. Text, text
		 * color and text size sit at 1/4/7, 2/5/8 and 3/6/9. Backgrounds sit at 10/11/12 and
		 * visibility at 13/14/15. The drawable directions left, top, right and bottom, followed by
		 * padding, occupy 16 to 20 for the left button, 21 to 25 for the title and 26 to 30 for
		 * the right button.
		 */
		public static final int TitleBarWidget_leftBtnBackground = 10;
		public static final int TitleBarWidget_leftBtnDrawableBottom = 19;
		public static final int TitleBarWidget_leftBtnDrawableLeft = 16;
		public static final int TitleBarWidget_leftBtnDrawablePadding = 20;
		public static final int TitleBarWidget_leftBtnDrawableRight = 18;
		public static final int TitleBarWidget_leftBtnDrawableTop = 17;
		public static final int TitleBarWidget_leftBtnText = 1;
		public static final int TitleBarWidget_leftBtnTextColor = 4;
		public static final int TitleBarWidget_leftBtnTextSize = 7;
		public static final int TitleBarWidget_leftBtnVisibility = 13;
		public static final int TitleBarWidget_rightBtnBackground = 12;
		public static final int TitleBarWidget_rightBtnDrawableBottom = 29;
		public static final int TitleBarWidget_rightBtnDrawableLeft = 26;
		public static final int TitleBarWidget_rightBtnDrawablePadding = 30;
		public static final int TitleBarWidget_rightBtnDrawableRight = 28;
		public static final int TitleBarWidget_rightBtnDrawableTop = 27;
		public static final int TitleBarWidget_rightBtnText = 3;
		public static final int TitleBarWidget_rightBtnTextColor = 6;
		public static final int TitleBarWidget_rightBtnTextSize = 9;
		public static final int TitleBarWidget_rightBtnVisibility = 15;
		public static final int TitleBarWidget_titleBackground = 11;
		/**
		 * Index 0 selects the first id, 0x7f010127. It is a separate slot from titleBackground at
		 * index 11.
		 */
		public static final int TitleBarWidget_titleBarBackground = 0;
		public static final int TitleBarWidget_titleBarTextColor = 5;
		public static final int TitleBarWidget_titleDrawableBottom = 24;
		public static final int TitleBarWidget_titleDrawableLeft = 21;
		public static final int TitleBarWidget_titleDrawablePadding = 25;
		public static final int TitleBarWidget_titleDrawableRight = 23;
		public static final int TitleBarWidget_titleDrawableTop = 22;
		public static final int TitleBarWidget_titleText = 2;
		/**
		 * Takes the last slot, 31, which selects 0x7f010127 + 31 = 0x7f010146, the final element
		 * of TitleBarWidget.
		 */
		public static final int TitleBarWidget_titleTextBold = 31;
		public static final int TitleBarWidget_titleTextSize = 8;
		public static final int TitleBarWidget_titleVisibility = 14;

	}
}
