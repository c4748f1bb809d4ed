/*
 * Republishes the identifiers of the package's Android R class under nested holder classes,
 * grouped by resource type: colors, drawables, dimensions, view ids, layouts, strings and
 * styleable attributes. Every member is a static final field whose initializer reads exactly one R
 * field of the same name, so ResourceIds.ColorIds.ac1 always equals R.color.ac1. There are no
 * methods. The only state that can change is the contents of the styleable arrays. Callers read a
 * field and pass the identifier on to the resource and view APIs. Each holder class is initialized
 * on its own, so reading one group does not load another.
 */
package com.solnorix.plugin.admin.commons;

/**
 * Only static nested classes are declared here, so members are reached as ResourceIds.Group.name
 * without an instance. Grouping by type lets one name appear in several groups without clashing.
 * mc2 and dialog_bg exist in both ColorIds and DrawableIds, and no_network_tip is in both IdRes
 * and StringIds. Each pair reads a different R class, so taking a field from the wrong group hands
 * over an identifier of the wrong resource type.
 */
public final class ResourceIds {

    /**
     * These are color resource identifiers, not ARGB values. Resolve them with Resources.getColor
     * or ContextCompat.getColor before calling something like TextView.setTextColor(int), which
     * would treat a raw identifier as a color. If R.color's fields are not compile-time constants,
     * each value is read when ColorIds is first initialized, and none of these fields can then
     * serve as a switch case label.
     */
    public static final class ColorIds {

        /**
         * There is one field per R.color entry of the same name. A field here compiles only while
         * the matching resource exists, so a renamed or removed color must be changed here as
         * well.
         */
        public static final int ac1 = R.color.ac1;
        public static final int ac2 = R.color.ac2;
        public static final int ac3 = R.color.ac3;
        public static final int ac4 = R.color.ac4;
        public static final int ac5 = R.color.ac5;
        public static final int ac6 = R.color.ac6;
        public static final int ac7 = R.color.ac7;

        /**
         * mc2_50f is a separate resource with its own identifier. Nothing in this class derives it
         * from mc2.
         */
        public static final int mc1 = R.color.mc1;
        public static final int mc2 = R.color.mc2;
        public static final int mc2_50f = R.color.mc2_50f;
        public static final int mc3 = R.color.mc3;
        public static final int mc4 = R.color.mc4;

        /**
         * tc_1 through tc_8 are declared in numeric order, but the order has no effect, because
         * each initializer reads only R and no field depends on another.
         */
        public static final int tc_1 = R.color.tc_1;
        public static final int tc_2 = R.color.tc_2;
        public static final int tc_3 = R.color.tc_3;
        public static final int tc_4 = R.color.tc_4;
        public static final int tc_5 = R.color.tc_5;
        public static final int tc_6 = R.color.tc_6;
        public static final int tc_7 = R.color.tc_7;
        public static final int tc_8 = R.color.tc_8;

        public static final int text_default = R.color.text_default;

        /**
         * listpress and list_select are two separate entries. colorPrimary sits here, while
         * colorPrimaryDark and colorAccent are declared further down in the same class; their
         * position changes nothing.
         */
        public static final int listpress = R.color.listpress;
        public static final int list_select = R.color.list_select;
        public static final int colorPrimary = R.color.colorPrimary;

        /**
         * Five text color entries share one prefix with the text size entries in DimenIds, but no
         * code here links a color to a size.
         */
        public static final int wlqq_high_light_text_color = R.color.wlqq_high_light_text_color;
        public static final int wlqq_first_text_color = R.color.wlqq_first_text_color;
        public static final int wlqq_second_text_color = R.color.wlqq_second_text_color;
        public static final int wlqq_third_text_color = R.color.wlqq_third_text_color;
        public static final int wlqq_fourth_text_color = R.color.wlqq_fourth_text_color;

        public static final int select_color = R.color.select_color;


        /**
         * Holds the identifier of the resource named white, not a color value. What it resolves to
         * comes only from the resource definition.
         */
        public static final int white = R.color.white;

        /**
         * dialog_bg here reads R.color and DrawableIds.dialog_bg reads R.drawable, so the two are
         * different identifiers even though the names match.
         */
        public static final int dialog_title_bg = R.color.dialog_title_bg;
        public static final int dialog_seperator_line = R.color.dialog_seperator_line;
        public static final int dialog_bg = R.color.dialog_bg;
        public static final int dialog_ordinary_alert_content_color = R.color.dialog_ordinary_alert_content_color;
        public static final int dialog_warn_alert_content_color = R.color.dialog_warn_alert_content_color;
        public static final int dialog_important_alert_content_color = R.color.dialog_important_alert_content_color;
        public static final int dialog_white = R.color.dialog_white;
        /**
         * list_divider sits between the dialog entries and the numbered series but is an
         * independent entry.
         */
        public static final int list_divider = R.color.list_divider;
        /**
         * c_1 through c_19 form a numbered series by name only. There is no array or index here,
         * so code that wants the nth color must map the number to a field itself.
         */
        public static final int c_1 = R.color.c_1;
        public static final int c_2 = R.color.c_2;
        public static final int c_3 = R.color.c_3;
        public static final int c_4 = R.color.c_4;
        public static final int c_5 = R.color.c_5;
        public static final int c_6 = R.color.c_6;
        public static final int c_7 = R.color.c_7;
        public static final int c_8 = R.color.c_8;
        public static final int c_9 = R.color.c_9;
        public static final int c_10 = R.color.c_10;
        public static final int c_11 = R.color.c_11;
        public static final int c_12 = R.color.c_12;
        public static final int c_13 = R.color.c_13;
        public static final int c_14 = R.color.c_14;
        public static final int c_15 = R.color.c_15;
        public static final int c_16 = R.color.c_16;
        public static final int c_17 = R.color.c_17;
        public static final int c_18 = R.color.c_18;
        public static final int c_19 = R.color.c_19;

        /**
         * The lc_, bgc_ and btc_ entries are declared out of numeric order and mixed with
         * colorAccent and edittext_color. Each initializer reads R directly, so reordering or
         * regrouping these lines changes nothing.
         */
        public static final int lc_19 = R.color.lc_19;
        public static final int bgc_18 = R.color.bgc_18;
        public static final int bgc_17 = R.color.bgc_17;
        public static final int bgc_15 = R.color.bgc_15;
        public static final int bgc_16 = R.color.bgc_16;
        public static final int lc_12 = R.color.lc_12;
        public static final int btc_11 = R.color.btc_11;
        public static final int btc_13 = R.color.btc_13;
        public static final int lc_5 = R.color.lc_5;
        public static final int btc_6 = R.color.btc_6;
        public static final int bgc_6 = R.color.bgc_6;
        public static final int colorAccent = R.color.colorAccent;
        public static final int btc_9 = R.color.btc_9;
        public static final int btc_12 = R.color.btc_12;
        public static final int btc_14 = R.color.btc_14;
        public static final int lc_9 = R.color.lc_9;
        public static final int edittext_color = R.color.edittext_color;

        /**
         * The fbutton_ colors share their prefix with the fbutton_ dimensions in DimenIds. This
         * class does not connect the two groups.
         */
        public static final int colorPrimaryDark = R.color.colorPrimaryDark;
        public static final int fbutton_default_color = R.color.fbutton_default_color;
        public static final int fbutton_default_disable_color = R.color.fbutton_default_disable_color;
        public static final int fbutton_default_disable_shadow_color = R.color.fbutton_default_disable_shadow_color;
        public static final int fbutton_default_shadow_color = R.color.fbutton_default_shadow_color;


        /**
         * Background colors for a list header and footer. These identifiers are separate from the
         * listview_head and listview_foot layouts in LayoutIds.
         */
        public static final int bg_list_header = R.color.bg_list_header;
        public static final int bg_list_footer = R.color.bg_list_footer;

    }

    /**
     * Drawable resource identifiers, for calls such as ContextCompat.getDrawable,
     * ImageView.setImageResource or View.setBackgroundResource. The resource type comes from
     * R.drawable whatever the field name says, so an entry here whose name ends in text_color is
     * still a drawable-type identifier.
     */
    public static final class DrawableIds {

        /**
         * Each field holds only an identifier. Nothing is loaded until a caller resolves it
         * through a Context or Resources.
         */
        public static final int list_selector = R.drawable.list_selector;
        public static final int loading = R.drawable.loading;
        public static final int item_border = R.drawable.item_border;
        public static final int item_border_selected = R.drawable.item_border_selected;
        public static final int mid_pressed_bg = R.drawable.mid_pressed_bg;
        public static final int tint_gray_drawable = R.drawable.tint_gray_drawable;
        public static final int icon_add = R.drawable.icon_add;
        /**
         * The two circle shapes, one with a _blue suffix, are distinct resources. Nothing here
         * derives one from the other.
         */
        public static final int shape_cricle_mbutton_blue = R.drawable.shape_cricle_mbutton_blue;
        public static final int shape_cricle_mbutton = R.drawable.shape_cricle_mbutton;
        public static final int thumbnails = R.drawable.thumbnails;
        /**
         * first_in_c1 to first_in_c6 are declared in the order 4, 3, 5, 6, 2, 1, with other
         * entries in between. This class offers no array, so code that needs them in sequence has
         * to list them itself.
         */
        public static final int first_in_c4 = R.drawable.first_in_c4;
        public static final int first_in_c3 = R.drawable.first_in_c3;
        public static final int icon_blue = R.drawable.icon_blue;
        public static final int first_in_c5 = R.drawable.first_in_c5;
        public static final int default_head_pic = R.drawable.default_head_pic;
        public static final int first_in_c6 = R.drawable.first_in_c6;
        public static final int first_in_c2 = R.drawable.first_in_c2;
        public static final int first_in_c1 = R.drawable.first_in_c1;
        /**
         * car_06 down to car_01 are declared in descending order. There is no indexed access; each
         * field stands alone.
         */
        public static final int car_06 = R.drawable.car_06;
        public static final int car_05 = R.drawable.car_05;
        public static final int car_04 = R.drawable.car_04;
        public static final int car_03 = R.drawable.car_03;
        public static final int car_02 = R.drawable.car_02;
        public static final int car_01 = R.drawable.car_01;
        /**
         * This mc2 reads R.drawable.mc2 and is a different identifier from ColorIds.mc2, which
         * reads R.color.mc2.
         */
        public static final int mc2 = R.drawable.mc2;
        public static final int text_normal = R.drawable.text_normal;
        public static final int custom_progress_indeterminate = R.drawable.custom_progress_indeterminate;
        public static final int bg_custom_dialog = R.drawable.bg_custom_dialog;
        /**
         * This dialog_bg is the drawable of that name. The color of the same name is
         * ColorIds.dialog_bg.
         */
        public static final int dialog_bg = R.drawable.dialog_bg;
        public static final int icon_close_new = R.drawable.icon_close_new;
        public static final int dialog_edit_bg = R.drawable.dialog_edit_bg;
        public static final int icon_clear_text = R.drawable.icon_clear_text;
        public static final int test_shape = R.drawable.test_shape;
        /**
         * title_btn and bg_middle each come as a normal and a pressed entry, declared interleaved.
         * The pairing exists only in the names.
         */
        public static final int title_btn_normal = R.drawable.title_btn_normal;
        public static final int bg_middle = R.drawable.bg_middle;
        public static final int title_btn_pressed = R.drawable.title_btn_pressed;
        public static final int bg_middle_pressed = R.drawable.bg_middle_pressed;
        public static final int icon_location_back = R.drawable.icon_location_back;
        /**
         * The disabled and pressed siblings of this ac_shape entry are declared further down,
         * after the btn_ entries.
         */
        public static final int ac_shape_blue_solid_normal = R.drawable.ac_shape_blue_solid_normal;
        public static final int apc_icon_blue_circle = R.drawable.apc_icon_blue_circle;
        public static final int apc_icon_del = R.drawable.apc_icon_del;
        public static final int apc_icon_gray_circle = R.drawable.apc_icon_gray_circle;

        /**
         * These three blue solid button drawables spell the shared part differently (bluesolid and
         * blue_solid). Each field name matches its R entry exactly, so copy the spelling as it is
         * when referring to them.
         */
        public static final int btn_bluesolid_press = R.drawable.btn_bluesolid_press;
        public static final int btn_blue_solid_disable = R.drawable.btn_blue_solid_disable;
        public static final int btn_bluesolid_normal = R.drawable.btn_bluesolid_normal;
        public static final int wlqq_dialog_btn_bg_sel = R.drawable.wlqq_dialog_btn_bg_sel;
        public static final int wlqq_dialog_btn_text_color = R.drawable.wlqq_dialog_btn_text_color;
        /**
         * A back button drawable in a normal and a pressed form, kept as two separate identifiers.
         */
        public static final int wb_back_btn_normal = R.drawable.wb_back_btn_normal;
        public static final int wb_back_btn_pressed = R.drawable.wb_back_btn_pressed;
        public static final int selector_blue_gray_circle_bg = R.drawable.selector_blue_gray_circle_bg;
        public static final int bg_btn_bluesolid = R.drawable.bg_btn_bluesolid;
        public static final int ac_btn_solid_blue_bg = R.drawable.ac_btn_solid_blue_bg;

        public static final int ac_shape_blue_solid_disabled = R.drawable.ac_shape_blue_solid_disabled;
        public static final int ac_shape_blue_solid_pressed = R.drawable.ac_shape_blue_solid_pressed;
        /**
         * ac_icon_photo and icon_nav_arrow_back are standalone icons placed between the ac_shape
         * entries and the plate backgrounds.
         */
        public static final int ac_icon_photo = R.drawable.ac_icon_photo;
        public static final int icon_nav_arrow_back = R.drawable.icon_nav_arrow_back;
        /**
         * Five plate background shapes are declared here, while StringIds lists seven plate type
         * strings. The code sets up no one-to-one mapping between the two groups.
         */
        public static final int shape_blue_plate_bg = R.drawable.shape_blue_plate_bg;
        public static final int shape_white_plate_bg = R.drawable.shape_white_plate_bg;
        public static final int shape_yellow_plate_bg = R.drawable.shape_yellow_plate_bg;
        public static final int shape_green_plate_bg = R.drawable.shape_green_plate_bg;
        public static final int shape_last_green_plate_bg = R.drawable.shape_last_green_plate_bg;

        /**
         * Disabled, normal and pressed drawables for the dialog buttons. Normal and pressed come
         * in left and right forms, and the disabled entry is a single resource with no side in its
         * name.
         */
        public static final int dialog_btn_disable_drawable = R.drawable.dialog_btn_disable_drawable;
        public static final int dialog_right_btn_nor_drawable = R.drawable.dialog_right_btn_nor_drawable;
        public static final int dialog_left_btn_nor_drawable = R.drawable.dialog_left_btn_nor_drawable;
        public static final int dialog_right_btn_pre_drawable = R.drawable.dialog_right_btn_pre_drawable;
        public static final int dialog_left_btn_pre_drawable = R.drawable.dialog_left_btn_pre_drawable;

        /**
         * Left and right dialog button selectors, separate identifiers from the unsided selector
         * declared earlier in this class.
         */
        public static final int wlqq_dialog_left_btn_bg_sel = R.drawable.wlqq_dialog_left_btn_bg_sel;
        public static final int wlqq_dialog_right_btn_bg_sel = R.drawable.wlqq_dialog_right_btn_bg_sel;


        /**
         * white_drawable is a drawable resource and a different identifier from ColorIds.white.
         */
        public static final int list_error_img = R.drawable.list_error_img;
        public static final int white_drawable = R.drawable.white_drawable;
    }

    /**
     * Dimension resource identifiers, not sizes. Read them through Resources: getDimension returns
     * float pixels, getDimensionPixelOffset truncates, and getDimensionPixelSize rounds but turns
     * any non-zero size into at least 1 pixel. For example, a 0.5dp resource at density 1.5 gives
     * 0.75f, 0 and 1 respectively.
     */
    public static final class DimenIds {

        /**
         * t1 to t7 are declared out of order (t4 before t3). t2_dp and t4_dp are separate
         * resources, not values computed from t2 and t4.
         */
        public static final int activity_horizontal_margin = R.dimen.activity_horizontal_margin;
        public static final int activity_vertical_margin = R.dimen.activity_vertical_margin;
        public static final int t1 = R.dimen.t1;
        public static final int t2 = R.dimen.t2;
        public static final int t4 = R.dimen.t4;
        public static final int padding_center = R.dimen.padding_center;
        public static final int t3 = R.dimen.t3;
        public static final int t5 = R.dimen.t5;
        public static final int t6 = R.dimen.t6;
        public static final int t7 = R.dimen.t7;
        public static final int spacing_40 = R.dimen.spacing_40;
        public static final int t2_dp = R.dimen.t2_dp;
        public static final int t4_dp = R.dimen.t4_dp;
        public static final int space_dialog = R.dimen.space_dialog;
        /**
         * ft_18 down to ft_14 are declared in descending order, then interrupted by spacing_
         * entries, and ft_13 to ft_11 follow after them. The order has no effect.
         */
        public static final int ft_18 = R.dimen.ft_18;
        public static final int ft_17 = R.dimen.ft_17;
        public static final int ft_16 = R.dimen.ft_16;
        public static final int ft_15 = R.dimen.ft_15;
        public static final int ft_14 = R.dimen.ft_14;
        /**
         * The number in spacing_10, spacing_15, spacing_20, spacing_30 and spacing_40 (declared
         * above) is part of the name only. The actual size comes from the resource definition.
         */
        public static final int spacing_ss_huge = R.dimen.spacing_ss_huge;
        public static final int spacing_10 = R.dimen.spacing_10;
        public static final int spacing_15 = R.dimen.spacing_15;
        public static final int spacing_20 = R.dimen.spacing_20;
        public static final int spacing_30 = R.dimen.spacing_30;
        public static final int ft_13 = R.dimen.ft_13;
        public static final int ft_12 = R.dimen.ft_12;
        public static final int ft_11 = R.dimen.ft_11;
        public static final int title_text_size = R.dimen.title_text_size;
        public static final int ac_space_small = R.dimen.ac_space_small;
        public static final int ac_space_normal = R.dimen.ac_space_normal;
        /**
         * Horizontal and vertical toast padding are kept as two independent resources.
         */
        public static final int toast_padding_horizontal = R.dimen.toast_padding_horizontal;
        public static final int toast_padding_vertical = R.dimen.toast_padding_vertical;
        /**
         * Dialog and title bar dimensions that share one prefix, including four text sizes
         * declared as first, fourth, second, third. Each name, including the spelling hight, must
         * match the R entry exactly.
         */
        public static final int wlqq_dialog_normal = R.dimen.wlqq_dialog_normal;
        public static final int wlqq_dialog_corners = R.dimen.wlqq_dialog_corners;
        public static final int wlqq_dialog_hight = R.dimen.wlqq_dialog_hight;
        public static final int wlqq_first_text_size = R.dimen.wlqq_first_text_size;
        public static final int wlqq_fourth_text_size = R.dimen.wlqq_fourth_text_size;
        public static final int wlqq_second_text_size = R.dimen.wlqq_second_text_size;
        public static final int wlqq_third_text_size = R.dimen.wlqq_third_text_size;
        public static final int wlqq_bar_text_size = R.dimen.wlqq_bar_text_size;
        public static final int wlqq_title_bar_height = R.dimen.wlqq_title_bar_height;
        public static final int wlqq_title_bar_text_size = R.dimen.wlqq_title_bar_text_size;
        public static final int wlqq_title_bar_control_margin = R.dimen.wlqq_title_bar_control_margin;

        /**
         * Ten fab_ dimensions. fab_actions_spacing has the same prefix but is declared after the
         * fbutton_ entries, still inside DimenIds.
         */
        public static final int fab_icon_size = R.dimen.fab_icon_size;
        public static final int fab_plus_icon_size = R.dimen.fab_plus_icon_size;
        public static final int fab_plus_icon_stroke = R.dimen.fab_plus_icon_stroke;
        public static final int fab_stroke_width = R.dimen.fab_stroke_width;
        public static final int fab_size_mini = R.dimen.fab_size_mini;
        public static final int fab_size_normal = R.dimen.fab_size_normal;
        public static final int fab_margin = R.dimen.fab_margin;
        public static final int fab_labels_margin = R.dimen.fab_labels_margin;
        public static final int fab_shadow_radius = R.dimen.fab_shadow_radius;
        public static final int fab_shadow_offset = R.dimen.fab_shadow_offset;

        /**
         * The fbutton_ dimensions keep the conner spelling of their R entries.
         */
        public static final int fbutton_default_conner_radius = R.dimen.fbutton_default_conner_radius;
        public static final int fbutton_default_padding_bottom = R.dimen.fbutton_default_padding_bottom;
        public static final int fbutton_default_padding_left = R.dimen.fbutton_default_padding_left;
        public static final int fbutton_default_padding_top = R.dimen.fbutton_default_padding_top;
        public static final int fbutton_default_padding_right = R.dimen.fbutton_default_padding_right;
        public static final int fbutton_default_shadow_height = R.dimen.fbutton_default_shadow_height;
        public static final int fab_actions_spacing = R.dimen.fab_actions_spacing;

    }

    /**
     * View identifiers from R.id, used with findViewById or as view tag keys. Entries such as
     * gone, visible, invisible, mini, normal, up, down, left, right, TOP, BOTTOM and CENTER are
     * resource ids too. They are not interchangeable with View visibility or Gravity constants, so
     * passing them to setVisibility or setGravity does not mean what the name suggests.
     */
    public static final class IdRes {

        public static final int hint_text = R.id.hint_text;
        public static final int gone = R.id.gone;
        public static final int visible = R.id.visible;
        public static final int invisible = R.id.invisible;
        public static final int mini = R.id.mini;
        public static final int normal = R.id.normal;
        public static final int up = R.id.up;
        public static final int left = R.id.left;
        public static final int right = R.id.right;
        /**
         * This no_network_tip reads R.id, while StringIds.no_network_tip reads R.string, so the
         * two are different identifiers.
         */
        public static final int no_network_tip = R.id.no_network_tip;
        public static final int title_bar = R.id.title_bar;
        /**
         * title and tv_title are separate ids. A lookup with one does not find a view declared
         * with the other.
         */
        public static final int title = R.id.title;
        public static final int tips = R.id.tips;
        public static final int toast_text = R.id.toast_text;
        public static final int tv_title = R.id.tv_title;
        /**
         * iv_cancel here and iv_cancle a few lines below are two distinct R.id entries.
         * findViewById must use whichever one the layout being searched declares.
         */
        public static final int iv_cancel = R.id.iv_cancel;
        public static final int tempValue = R.id.tempValue;
        public static final int message = R.id.message;

        /**
         * Year, month and day ids share the wv_birth_ prefix and sit next to the confirm and
         * cancel button ids. Nothing here ties them to the datepicker layouts in LayoutIds.
         */
        public static final int wv_birth_year = R.id.wv_birth_year;
        public static final int wv_birth_month = R.id.wv_birth_month;
        public static final int wv_birth_day = R.id.wv_birth_day;
        public static final int iv_cancle = R.id.iv_cancle;
        public static final int btn_confirm = R.id.btn_confirm;
        public static final int btn_cancel = R.id.btn_cancel;
        public static final int gridview = R.id.gridview;
        public static final int iv_status = R.id.iv_status;
        public static final int divider = R.id.divider;
        public static final int view_space = R.id.view_space;
        public static final int rl_container = R.id.rl_container;
        /**
         * load_error_img and load_error_tip are view ids and are not the list_error_img drawable.
         * empt_data is spelled as in R.
         */
        public static final int iv_loading = R.id.iv_loading;
        public static final int lv_list = R.id.lv_list;
        public static final int empty_img = R.id.empty_img;
        public static final int empt_data = R.id.empt_data;
        public static final int load_error_img = R.id.load_error_img;
        public static final int load_error_tip = R.id.load_error_tip;
        /**
         * listReloadBtn and firstInImg use camel case. Field names must match R exactly whatever
         * naming style they follow.
         */
        public static final int listReloadBtn = R.id.listReloadBtn;
        public static final int firstInImg = R.id.firstInImg;


        public static final int ll_container = R.id.ll_container;
        public static final int down = R.id.down;
        /**
         * BOTTOM, TOP and CENTER in upper case are entries separate from the lower-case up, down,
         * left and right. Case matters both in Java names and in R.
         */
        public static final int BOTTOM = R.id.BOTTOM;
        public static final int TOP = R.id.TOP;
        public static final int CENTER = R.id.CENTER;

        public static final int ll_opt = R.id.ll_opt;
        public static final int tv_name = R.id.tv_name;
        public static final int tv_return_parent = R.id.tv_return_parent;
        public static final int tv_plate_first = R.id.tv_plate_first;
        public static final int tv_plate_last = R.id.tv_plate_last;
        /**
         * Ids for an expand menu button and a label, sharing the fab_ prefix with the fab_
         * dimensions in DimenIds.
         */
        public static final int fab_expand_menu_button = R.id.fab_expand_menu_button;
        public static final int fab_label = R.id.fab_label;
        /**
         * This is an ordinary R.id value. If it is used as a key for View.setTag(int, Object),
         * that works because the platform accepts only resource ids as tag keys and throws
         * IllegalArgumentException for any other key.
         */
        public static final int id_dynamic_view_tag = R.id.id_dynamic_view_tag;

        public static final int close_dialog = R.id.close_dialog;
        public static final int flag_view = R.id.flag_view;

        /**
         * Dialog content, title and edit text ids, followed by containers for the title and for
         * the left and right buttons.
         */
        public static final int dialog_tv_content = R.id.dialog_tv_content;
        public static final int dialog_tv_title = R.id.dialog_tv_title;
        public static final int dialog_et_content = R.id.dialog_et_content;
        public static final int title_container = R.id.title_container;
        public static final int left_btn_container = R.id.left_btn_container;
        public static final int right_btn_container = R.id.right_btn_container;
        public static final int detail_btn = R.id.detail_btn;

        /**
         * Ids with head_ and foot_ prefixes. foot_promt keeps the spelling of its R entry.
         */
        public static final int foot_progress = R.id.foot_progress;
        public static final int foot_promt = R.id.foot_promt;
        public static final int head_arrowImageView = R.id.head_arrowImageView;
        public static final int head_contentLayout = R.id.head_contentLayout;
        public static final int head_progressBar = R.id.head_progressBar;
        public static final int head_tipsTextView = R.id.head_tipsTextView;
        public static final int middle_view = R.id.middle_view;
        public static final int left_view = R.id.left_view;
        public static final int right_view = R.id.right_view;
        public static final int content = R.id.content;
        /**
         * dialog_btn_left, dialog_btn_middle and dialog_btn_right are three separate ids, declared
         * next to a single dialog_btn and a dialog_container.
         */
        public static final int dialog_anchor = R.id.dialog_anchor;
        public static final int dialog_btn = R.id.dialog_btn;
        public static final int dialog_btn_left = R.id.dialog_btn_left;
        public static final int dialog_btn_middle = R.id.dialog_btn_middle;
        public static final int dialog_btn_right = R.id.dialog_btn_right;
        public static final int dialog_container = R.id.dialog_container;

    }

    /**
     * Layout resource identifiers, for LayoutInflater.inflate or setContentView. When inflating
     * with a non-null parent and attachToRoot false, the parent is used only to build the root's
     * LayoutParams, and the view is not added to it.
     */
    public static final class LayoutIds {

        public static final int header = R.layout.header;
        public static final int item_list_select = R.layout.item_list_select;
        public static final int item_select = R.layout.item_select;
        public static final int layout_list_select_fragment = R.layout.layout_list_select_fragment;
        public static final int layout_multi_list_select_fragment = R.layout.layout_multi_list_select_fragment;
        public static final int layout_select_fragment = R.layout.layout_select_fragment;
        /**
         * Empty, error and first-entry list layouts are separate resources from the similarly
         * named view ids in IdRes.
         */
        public static final int list_empty_layout = R.layout.list_empty_layout;
        public static final int list_error_view_layout = R.layout.list_error_view_layout;
        public static final int list_first_in_view_layout = R.layout.list_first_in_view_layout;
        public static final int menu_animation_button = R.layout.menu_animation_button;
        public static final int listview_foot = R.layout.listview_foot;
        public static final int listview_head = R.layout.listview_head;

        /**
         * Toast, progress dialog and date picker layouts. Each is inflated on its own, and no
         * layout here references another.
         */
        public static final int custom_toast = R.layout.custom_toast;
        public static final int custom_progress_dialog = R.layout.custom_progress_dialog;
        public static final int full_toast_layout = R.layout.full_toast_layout;
        public static final int datepicker_view_changebirth = R.layout.datepicker_view_changebirth;
        public static final int datepicker_item_birth_year = R.layout.datepicker_item_birth_year;

        /**
         * A dialog base layout with single, two and three button variants, plus a title bar widget
         * layout. StyleIds.TitleBarWidget shares a name with the title bar, but this class makes
         * no link between a layout and an attribute set.
         */
        public static final int wlqq_dialog_base_layout = R.layout.wlqq_dialog_base_layout;
        public static final int wlqq_dialog_two_btn = R.layout.wlqq_dialog_two_btn;
        public static final int wlqq_dialog_three_btn = R.layout.wlqq_dialog_three_btn;
        public static final int wlqq_dialog_single_btn = R.layout.wlqq_dialog_single_btn;
        public static final int wlqq_widget_base_title_bar = R.layout.wlqq_widget_base_title_bar;

        public static final int view_plate_number = R.layout.view_plate_number;

        public static final int wlqq_widget_network_hint = R.layout.wlqq_widget_network_hint;


    }

    /**
     * String resource identifiers, resolved with getString or getText. An entry whose text holds
     * format specifiers needs getString(id, args). Calling getString(id) on such an entry returns
     * the pattern unformatted.
     */
    public static final class StringIds {

        public static final int loading_data = R.string.loading_data;
        public static final int search = R.string.search;
        public static final int return_parent = R.string.return_parent;
        public static final int view_detail = R.string.view_detail;
        public static final int app_name = R.string.app_name;
        public static final int action_settings = R.string.action_settings;

        /**
         * This no_network_tip is the string, not the IdRes view id of the same name.
         */
        public static final int no_network_tip = R.string.no_network_tip;
        public static final int empty_data_tip = R.string.empty_data_tip;
        public static final int list_reload_refresh = R.string.list_reload_refresh;

        public static final int plugin_version_low = R.string.plugin_version_low;
        public static final int prompt = R.string.prompt;
        public static final int upgrade_plugin = R.string.upgrade_plugin;

        public static final int back = R.string.back;

        /**
         * bg_status_bar and go_back are string resources despite their names, so they must be
         * resolved with getString and not used as colors or view ids.
         */
        public static final int pull_to_refresh = R.string.pull_to_refresh;
        public static final int release_to_refresh = R.string.release_to_refresh;
        public static final int refreshing = R.string.refreshing;
        public static final int bg_status_bar = R.string.bg_status_bar;
        public static final int go_back = R.string.go_back;

        public static final int apc_choose_date = R.string.apc_choose_date;
        public static final int apc_month = R.string.apc_month;
        public static final int apc_year = R.string.apc_year;
        public static final int apc_day = R.string.apc_day;
        public static final int ok = R.string.ok;
        public static final int cancel = R.string.cancel;
        public static final int ac_format_count_down = R.string.ac_format_count_down;

        public static final int ac_reget_auth_code = R.string.ac_reget_auth_code;
        public static final int ac_file_uploading = R.string.ac_file_uploading;


        /**
         * The list loading and update strings are independent entries; nothing here picks between
         * them.
         */
        public static final int listview_foot_loading = R.string.listview_foot_loading;
        public static final int listview_loading = R.string.listview_loading;
        public static final int last_update = R.string.last_update;

        public static final int final_update_time = R.string.final_update_time;

        public static final int list_load_error = R.string.list_load_error;
        public static final int no_more_data = R.string.no_more_data;

        /**
         * Six error message strings. Selecting one for a given failure is left to the callers,
         * since nothing in this class maps errors to messages.
         */
        public static final int err_connect_server_timeout_error = R.string.err_connect_server_timeout_error;
        public static final int err_cannot_connect_server = R.string.err_cannot_connect_server;
        public static final int err_cannot_connect_server_dns_error = R.string.err_cannot_connect_server_dns_error;
        public static final int err_internal_error = R.string.err_internal_error;
        public static final int err_server_internal_error = R.string.err_server_internal_error;
        public static final int err_unknown_error = R.string.err_unknown_error;

        /**
         * Default dialog texts for content, title and the left, middle and right buttons. Their
         * names match the three dialog button ids in IdRes, but no code here links them.
         */
        public static final int dialog_default_content = R.string.dialog_default_content;
        public static final int dialog_default_title = R.string.dialog_default_title;
        public static final int dialog_default_middle_btn = R.string.dialog_default_middle_btn;
        public static final int dialog_default_left_btn = R.string.dialog_default_left_btn;
        public static final int dialog_default_right_btn = R.string.dialog_default_right_btn;

        public static final int msg_loading = R.string.msg_loading;
        public static final int msg_wait_tips = R.string.msg_wait_tips;

        /**
         * Seven plate type strings. DrawableIds has five plate backgrounds, so a string's position
         * here says nothing about which background goes with it.
         */
        public static final int plate_type_blue = R.string.plate_type_blue;
        public static final int plate_type_yellow = R.string.plate_type_yellow;
        public static final int plate_type_yellow_green = R.string.plate_type_yellow_green;
        public static final int plate_type_green = R.string.plate_type_green;
        public static final int plate_type_black = R.string.plate_type_black;
        public static final int plate_type_white = R.string.plate_type_white;
        public static final int plate_type_blue_white_grad = R.string.plate_type_blue_white_grad;


    }

    /**
     * The array fields hold the same array objects as R.styleable, not copies. final stops
     * reassignment but not writes to elements, so any store into one changes what R.styleable and
     * every other reader see. Each index field is a position inside the array declared just above
     * it.
     */
    public static final class StyleIds {

        /**
         * Pass RoundImageView to obtainStyledAttributes(attrs, StyleIds.RoundImageView), then read
         * values with the index fields, for example
         * getDimensionPixelSize(StyleIds.RoundImageView_border_width, 0). Call recycle on the
         * TypedArray once reading is done.
         */
        public static final int[] RoundImageView = R.styleable.RoundImageView;
        public static final int RoundImageView_border = R.styleable.RoundImageView_border;
        public static final int RoundImageView_border_width = R.styleable.RoundImageView_border_width;
        public static final int RoundImageView_border_color = R.styleable.RoundImageView_border_color;
        public static final int RoundImageView_shadow = R.styleable.RoundImageView_shadow;
        public static final int RoundImageView_shadow_color = R.styleable.RoundImageView_shadow_color;
        public static final int RoundImageView_shadow_radius = R.styleable.RoundImageView_shadow_radius;

        /**
         * FlatButton has seven index fields. They are valid only on a TypedArray obtained with
         * FlatButton, because the same index against another array reads a different attribute or
         * none.
         */
        public static final int[] FlatButton = R.styleable.FlatButton;
        public static final int FlatButton_shadowEnabled = R.styleable.FlatButton_shadowEnabled;
        public static final int FlatButton_buttonColor = R.styleable.FlatButton_buttonColor;
        public static final int FlatButton_shadowColor = R.styleable.FlatButton_shadowColor;
        public static final int FlatButton_disableColor = R.styleable.FlatButton_disableColor;
        public static final int FlatButton_disableShadowColor = R.styleable.FlatButton_disableShadowColor;
        public static final int FlatButton_shadowHeight = R.styleable.FlatButton_shadowHeight;
        public static final int FlatButton_cornerRadius = R.styleable.FlatButton_cornerRadius;

        /**
         * FloatingActionsMenu has eight index fields. Their declaration order need not match their
         * numeric values, since each value comes straight from R.
         */
        public static final int[] FloatingActionsMenu = R.styleable.FloatingActionsMenu;
        public static final int FloatingActionsMenu_fab_addButtonColorPressed = R.styleable.FloatingActionsMenu_fab_addButtonColorPressed;
        public static final int FloatingActionsMenu_fab_addButtonColorNormal = R.styleable.FloatingActionsMenu_fab_addButtonColorNormal;
        public static final int FloatingActionsMenu_fab_addButtonSize = R.styleable.FloatingActionsMenu_fab_addButtonSize;
        public static final int FloatingActionsMenu_fab_addButtonPlusIconColor = R.styleable.FloatingActionsMenu_fab_addButtonPlusIconColor;
        public static final int FloatingActionsMenu_fab_addButtonStrokeVisible = R.styleable.FloatingActionsMenu_fab_addButtonStrokeVisible;
        public static final int FloatingActionsMenu_fab_labelStyle = R.styleable.FloatingActionsMenu_fab_labelStyle;
        public static final int FloatingActionsMenu_fab_labelsPosition = R.styleable.FloatingActionsMenu_fab_labelsPosition;
        public static final int FloatingActionsMenu_fab_expandDirection = R.styleable.FloatingActionsMenu_fab_expandDirection;

        /**
         * HorizontalFlowChartView has sixteen index fields. A getter returns the caller's default
         * only when the attribute is absent from the TypedArray.
         */
        public static final int[] HorizontalFlowChartView = R.styleable.HorizontalFlowChartView;
        public static final int HorizontalFlowChartView_circle_sum = R.styleable.HorizontalFlowChartView_circle_sum;
        public static final int HorizontalFlowChartView_big_circle_radius = R.styleable.HorizontalFlowChartView_big_circle_radius;
        public static final int HorizontalFlowChartView_small_circle_radius = R.styleable.HorizontalFlowChartView_small_circle_radius;
        public static final int HorizontalFlowChartView_big_line_width = R.styleable.HorizontalFlowChartView_big_line_width;
        public static final int HorizontalFlowChartView_big_line_height = R.styleable.HorizontalFlowChartView_big_line_height;
        public static final int HorizontalFlowChartView_small_line_height = R.styleable.HorizontalFlowChartView_small_line_height;
        public static final int HorizontalFlowChartView_big_color = R.styleable.HorizontalFlowChartView_big_color;
        public static final int HorizontalFlowChartView_small_color = R.styleable.HorizontalFlowChartView_small_color;
        public static final int HorizontalFlowChartView_has_text = R.styleable.HorizontalFlowChartView_has_text;
        public static final int HorizontalFlowChartView_text_color = R.styleable.HorizontalFlowChartView_text_color;
        public static final int HorizontalFlowChartView_text_size = R.styleable.HorizontalFlowChartView_text_size;
        public static final int HorizontalFlowChartView_touch_circle_color = R.styleable.HorizontalFlowChartView_touch_circle_color;
        public static final int HorizontalFlowChartView_loading_rate = R.styleable.HorizontalFlowChartView_loading_rate;
        public static final int HorizontalFlowChartView_text_gravity = R.styleable.HorizontalFlowChartView_text_gravity;
        public static final int HorizontalFlowChartView_text_offset = R.styleable.HorizontalFlowChartView_text_offset;
        public static final int HorizontalFlowChartView_touchable = R.styleable.HorizontalFlowChartView_touchable;


        /**
         * TitleBarWidget has thirty-two index fields, declared by role (left button, title, right
         * button) rather than by index value. As with the other sets, use them only against a
         * TypedArray obtained with TitleBarWidget, then recycle it.
         */
        public static final int[] TitleBarWidget = R.styleable.TitleBarWidget;
        public static final int TitleBarWidget_titleBarBackground = R.styleable.TitleBarWidget_titleBarBackground;
        public static final int TitleBarWidget_leftBtnText = R.styleable.TitleBarWidget_leftBtnText;
        public static final int TitleBarWidget_titleText = R.styleable.TitleBarWidget_titleText;
        public static final int TitleBarWidget_rightBtnText = R.styleable.TitleBarWidget_rightBtnText;
        public static final int TitleBarWidget_leftBtnTextColor = R.styleable.TitleBarWidget_leftBtnTextColor;
        public static final int TitleBarWidget_titleBarTextColor = R.styleable.TitleBarWidget_titleBarTextColor;
        public static final int TitleBarWidget_rightBtnTextColor = R.styleable.TitleBarWidget_rightBtnTextColor;
        public static final int TitleBarWidget_leftBtnTextSize = R.styleable.TitleBarWidget_leftBtnTextSize;
        public static final int TitleBarWidget_titleTextSize = R.styleable.TitleBarWidget_titleTextSize;
        public static final int TitleBarWidget_rightBtnTextSize = R.styleable.TitleBarWidget_rightBtnTextSize;
        public static final int TitleBarWidget_leftBtnBackground = R.styleable.TitleBarWidget_leftBtnBackground;
        public static final int TitleBarWidget_titleBackground = R.styleable.TitleBarWidget_titleBackground;
        public static final int TitleBarWidget_rightBtnBackground = R.styleable.TitleBarWidget_rightBtnBackground;
        public static final int TitleBarWidget_leftBtnVisibility = R.styleable.TitleBarWidget_leftBtnVisibility;
        public static final int TitleBarWidget_titleVisibility = R.styleable.TitleBarWidget_titleVisibility;
        public static final int TitleBarWidget_rightBtnVisibility = R.styleable.TitleBarWidget_rightBtnVisibility;
        public static final int TitleBarWidget_leftBtnDrawableLeft = R.styleable.TitleBarWidget_leftBtnDrawableLeft;
        public static final int TitleBarWidget_leftBtnDrawableTop = R.styleable.TitleBarWidget_leftBtnDrawableTop;
        public static final int TitleBarWidget_leftBtnDrawableRight = R.styleable.TitleBarWidget_leftBtnDrawableRight;
        public static final int TitleBarWidget_leftBtnDrawableBottom = R.styleable.TitleBarWidget_leftBtnDrawableBottom;
        public static final int TitleBarWidget_leftBtnDrawablePadding = R.styleable.TitleBarWidget_leftBtnDrawablePadding;
        public static final int TitleBarWidget_titleDrawableLeft = R.styleable.TitleBarWidget_titleDrawableLeft;
        public static final int TitleBarWidget_titleDrawableTop = R.styleable.TitleBarWidget_titleDrawableTop;
        public static final int TitleBarWidget_titleDrawableRight = R.styleable.TitleBarWidget_titleDrawableRight;
        public static final int TitleBarWidget_titleDrawableBottom = R.styleable.TitleBarWidget_titleDrawableBottom;
        public static final int TitleBarWidget_titleDrawablePadding = R.styleable.TitleBarWidget_titleDrawablePadding;
        public static final int TitleBarWidget_rightBtnDrawableLeft = R.styleable.TitleBarWidget_rightBtnDrawableLeft;
        public static final int TitleBarWidget_rightBtnDrawableTop = R.styleable.TitleBarWidget_rightBtnDrawableTop;
        public static final int TitleBarWidget_rightBtnDrawableRight = R.styleable.TitleBarWidget_rightBtnDrawableRight;
        public static final int TitleBarWidget_rightBtnDrawableBottom = R.styleable.TitleBarWidget_rightBtnDrawableBottom;
        public static final int TitleBarWidget_rightBtnDrawablePadding = R.styleable.TitleBarWidget_rightBtnDrawablePadding;
        public static final int TitleBarWidget_titleTextBold = R.styleable.TitleBarWidget_titleTextBold;

    }

}
