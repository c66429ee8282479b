package com.welteren.module;

public final class R {
    public static final class color {
        /**
         * 50%透明程度的
         */
        public static final int half_black_tou = 2131230735;
        /**
         * 透明
         */
        public static final int trans = 2131230736;
        public static final int transparent = 2131230737;
        public static final int tab_textview_pressed = 2131230738;
        public static final int tab_textview_normal = 2131230739;
        public static final int tab_line_color = 2131230740;
        public static final int color_tab_sel_color = 2131230741;
        public static final int color_shape_select = 2131230742;
        public static final int black = 2131230721;
        public static final int gray_middle = 2131230723;
        public static final int orange = 2131230728;
        public static final int possible_result_points = 2131230730;
        public static final int result_view = 2131230731;
        public static final int tabDark = 2131230724;
        public static final int tabMedium = 2131230722;
        public static final int toast_color = 2131230729;
        public static final int viewfinder_frame = 2131230732;
        public static final int viewfinder_laser = 2131230733;
        public static final int viewfinder_mask = 2131230734;
        public static final int white = 2131230720;
        public static final int yellow = 2131230727;
        public static final int alpha_00 = 2131230726;
        public static final int red = 2131230725;
    }

    public static final class dimen {
        public static final int corner_radius = 2131296257;
        public static final int line_wide = 2131296256;
        public static final int corner_radius_zero = 2131296258;
        public static final int tab_space = 2131296260;
        public static final int tab_space_bottom_line = 2131296262;
        public static final int tab_space_plus1 = 2131296261;
        public static final int tab_space_top = 2131296259;
        public static final int tab_space_unselected_top = 2131296263;
    }

    public static final class drawable {
        public static final int arrow_down = 2130837507;
        public static final int ic_launcher = 2130837576;

        public static final int return_pic = 2130837678;

        public static final int icon_popup_menu_bg = 2130837577;
        public static final int image_switch_off = 2130837582;
        public static final int image_switch_on = 2130837583;
        public static final int loading_bg = 2130837605;
        public static final int manually_hui = 2130837609;
        public static final int no_image_bg = 2130837624;
        public static final int return_pic_white = 2130837679;
        public static final int radar_round_click = 2130837668;
        public static final int radar_search_args = 2130837670;
        public static final int radar_search_bg = 2130837671;
        public static final int send_image_selector = 2130837700;
        public static final int selector_shape_semicircle_bottom_left = 2130837696;
        public static final int selector_shape_semicircle_bottom_right = 2130837697;
        public static final int selector_shape_semicircle_top_left = 2130837698;
        public static final int selector_shape_semicircle_top_right = 2130837699;
        public static final int shape_semicircle_bottom_left_normal = 2130837719;
        public static final int shape_semicircle_bottom_left_select = 2130837720;
        public static final int shape_semicircle_bottom_right_normal = 2130837721;
        public static final int shape_semicircle_bottom_right_select = 2130837722;
        public static final int shape_semicircle_top_left_normal = 2130837723;

        public static final int shape_semicircle_top_left_select = 2130837724;
        public static final int shape_semicircle_top_right_normal = 2130837725;
        public static final int shape_semicircle_top_right_select = 2130837726;
        public static final int circle_background = 2130837532;
        public static final int drop_down_bg = 2130837555;
        public static final int bg_spinner = 2130837519;
        public static final int spinner_title_bg = 2130837727;
        public static final int tab_indicator = 2130837731;
        public static final int tab_textview_color = 2130837735;
        public static final int tab_selected = 2130837734;
        public static final int tab_press = 2130837733;
        public static final int tab_unselected = 2130837736;
        public static final int tab_focus = 2130837729;
        public static final int tick = 2130837739;
        public static final int toast_frame = 2130837746;
        public static final int btn_common_bg = 2130837523;
        public static final int btn_common_bg_f = 2130837524;
        public static final int update_loading_progress_bar = 2130837750;
        public static final int hear_bg = 2130837569;
        public static final int video_play = 2130837760;
    }

    public static final class id {
        public static final int auto_focus = 2131361792;
        public static final int error_console = 2131362038;
        public static final int iclude = 2131362036;
        public static final int launch_product_query = 2131361798;
        public static final int progressBar1 = 2131361978;
        public static final int progress_indicator = 2131362289;
        public static final int tv_loading_content = 2131361979;
        public static final int tv_loading_second = 2131361980;
        public static final int tv_page_title = 2131362246;
        public static final int encode_failed = 2131361796;
        public static final int encode_succeeded = 2131361797;
        public static final int quit = 2131361799;
        public static final int restart_preview = 2131361800;
        public static final int return_scan_result = 2131361801;
        public static final int itemText = 2131362253;

        public static final int search_book_contents_failed = 2131361802;

        public static final int search_book_contents_succeeded = 2131361803;
        public static final int spinner = 2131362263;

        public static final int decode = 2131361793;

        public static final int decode_failed = 2131361794;

        public static final int decode_succeeded = 2131361795;
        public static final int rl_preview = 2131362022;
        public static final int iv_preview = 2131362023;
        public static final int tv_cancle_send_image = 2131362024;
        public static final int tv_send_image = 2131362025;
        public static final int timepicker = 2131362035;
        public static final int datepicker = 2131362034;
        public static final int iv_manually = 2131362257;
        public static final int iv_return = 2131362256;
        public static final int fullscreen_custom_content = 2131362037;
        public static final int iv_icon = 2131362211;
        public static final int tv_title = 2131362212;

        public static final int head_arrowImageView = 2131362265;

        public static final int head_progressBar = 2131362266;

        public static final int head_tipsTextView = 2131362267;

        public static final int head_lastUpdatedTextView = 2131362268;
        public static final int fullscreen_custom_title = 2131362040;
        public static final int main_content = 2131362039;
        public static final int viewfinder_view = 2131362239;
        public static final int rl_collection = 2131362285;
        public static final int preview_view = 2131362238;
        public static final int txtResult = 2131362240;

        public static final int layout = 2131362262;
        public static final int lv_drop_down = 2131362252;
        public static final int notificationImage = 2131362269;
        public static final int notificationProgress = 2131362272;
        public static final int notificationTitle = 2131362270;
        public static final int icon = 2131362056;
        public static final int formcustomspinner_list = 2131362058;
        public static final int notificationPercent = 2131362271;
        public static final int head_contentLayout = 2131362264;
        public static final int label = 2131362057;
        public static final int message = 2131362288;
        public static final int title = 2131362055;
        public static final int tv_number = 2131362280;
        public static final int RelativeLayout1 = 2131362281;
        public static final int fl_reture = 2131362282;
        public static final int tv_return = 2131362283;
        public static final int iv_user = 2131362284;
    }

    public static final class layout {
        /**
         * 自定义toast布局
         */
        public static final int toast = 2130903143;

        public static final int activity_base_coustom_tabhost = 2130903044;
        public static final int main = 2130903133;
        public static final int mylistview_head = 2130903134;
        public static final int spinner_item = 2130903138;
        public static final int tab_indicator = 2130903139;
        public static final int activity_select_pictrue = 2130903070;
        public static final int title = 2130903140;
        public static final int custom_screen = 2130903074;
        public static final int formcustomspinner = 2130903079;
        public static final int common_datetime = 2130903073;
        public static final int layout_drop_down_spinner_item = 2130903127;
        public static final int activity_loding = 2130903063;
        public static final int item_popupmenu_list = 2130903118;
        public static final int layout_drop_down_spinner = 2130903126;
        public static final int notification_item = 2130903135;
        public static final int video_loading_progress = 2130903144;
        public static final int layout_qr_scanner = 2130903129;

        public static final int layout_capture = 2130903123;
    }

    public static final class raw {
        public static final int poto = 2131034115;

        public static final int beep = 2131034112;
    }

    public static final class string {
        public static final int empty = 2131099650;
        public static final int app_name = 2131099648;

    }

    public static final class style {

        public static final int AppBaseTheme = 2131165184;

        public static final int AppTheme = 2131165185;

        public static final int ProgressBarHorizontal_color = 2131165188;
        public static final int TextAppearance = 2131165189;

        public static final int dialog = 2131165187;
    }
}
