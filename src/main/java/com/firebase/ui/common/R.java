package com.firebase.ui.common;

public final class R {
    public static final class attr {
        public static final int fastScrollEnabled = 2130903220;
        public static final int fastScrollHorizontalThumbDrawable = 2130903221;
        public static final int fastScrollHorizontalTrackDrawable = 2130903222;
        public static final int fastScrollVerticalThumbDrawable = 2130903223;
        public static final int fastScrollVerticalTrackDrawable = 2130903224;
        public static final int font = 2130903225;
        public static final int fontProviderAuthority = 2130903227;
        public static final int fontProviderCerts = 2130903228;
        public static final int fontProviderFetchStrategy = 2130903229;
        public static final int fontProviderFetchTimeout = 2130903230;
        public static final int fontProviderPackage = 2130903231;
        public static final int fontProviderQuery = 2130903232;
        public static final int fontStyle = 2130903233;
        public static final int fontWeight = 2130903234;
        public static final int layoutManager = 2130903264;
        public static final int reverseLayout = 2130903406;
        public static final int spanCount = 2130903423;
        public static final int stackFromEnd = 2130903429;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034211;
        public static final int notification_icon_bg_color = 2131034212;
        public static final int notification_material_background_media_default_color = 2131034213;
        public static final int primary_text_default_material_dark = 2131034218;
        public static final int ripple_material_light = 2131034223;
        public static final int secondary_text_default_material_dark = 2131034224;
        public static final int secondary_text_default_material_light = 2131034225;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099728;
        public static final int compat_button_inset_vertical_material = 2131099729;
        public static final int compat_button_padding_horizontal_material = 2131099730;
        public static final int compat_button_padding_vertical_material = 2131099731;
        public static final int compat_control_corner_material = 2131099732;
        public static final int fastscroll_default_thickness = 2131099776;
        public static final int fastscroll_margin = 2131099777;
        public static final int fastscroll_minimum_range = 2131099778;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099798;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099799;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099800;
        public static final int notification_action_icon_size = 2131099804;
        public static final int notification_action_text_size = 2131099805;
        public static final int notification_big_circle_margin = 2131099806;
        public static final int notification_content_margin_start = 2131099807;
        public static final int notification_large_icon_height = 2131099808;
        public static final int notification_large_icon_width = 2131099809;
        public static final int notification_main_column_padding_top = 2131099810;
        public static final int notification_media_narrow_margin = 2131099811;
        public static final int notification_right_icon_size = 2131099812;
        public static final int notification_right_side_padding_top = 2131099813;
        public static final int notification_small_icon_background_padding = 2131099814;
        public static final int notification_small_icon_size_as_large = 2131099815;
        public static final int notification_subtext_size = 2131099816;
        public static final int notification_top_pad = 2131099817;
        public static final int notification_top_pad_large_text = 2131099818;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165347;
        public static final int notification_bg = 2131165348;
        public static final int notification_bg_low = 2131165349;
        public static final int notification_bg_low_normal = 2131165350;
        public static final int notification_bg_low_pressed = 2131165351;
        public static final int notification_bg_normal = 2131165352;
        public static final int notification_bg_normal_pressed = 2131165353;
        public static final int notification_icon_background = 2131165354;
        public static final int notification_template_icon_bg = 2131165355;
        public static final int notification_template_icon_low_bg = 2131165356;
        public static final int notification_tile_bg = 2131165357;
        public static final int notify_panel_notification_icon_bg = 2131165358;
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230769;
        public static final int blocking = 2131230773;
        public static final int cancel_action = 2131230785;
        public static final int chronometer = 2131230801;
        public static final int end_padder = 2131230854;
        public static final int forever = 2131230871;
        public static final int icon = 2131230880;
        public static final int icon_group = 2131230881;
        public static final int info = 2131230885;
        public static final int italic = 2131230886;
        public static final int item_touch_helper_previous_elevation = 2131230887;
        public static final int line1 = 2131230891;
        public static final int line3 = 2131230892;
        public static final int media_actions = 2131230905;
        public static final int normal = 2131230942;
        public static final int notification_background = 2131230943;
        public static final int notification_main_column = 2131230944;
        public static final int notification_main_column_container = 2131230945;
        public static final int right_icon = 2131230988;
        public static final int right_side = 2131230989;
        public static final int status_bar_latest_event_content = 2131231044;
        public static final int text = 2131231053;
        public static final int text2 = 2131231054;
        public static final int time = 2131231061;
        public static final int title = 2131231062;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296267;
    }

    public static final class layout {
        public static final int notification_action = 2131361876;
        public static final int notification_action_tombstone = 2131361877;
        public static final int notification_media_action = 2131361878;
        public static final int notification_media_cancel_action = 2131361879;
        public static final int notification_template_big_media = 2131361880;
        public static final int notification_template_big_media_custom = 2131361881;
        public static final int notification_template_big_media_narrow = 2131361882;
        public static final int notification_template_big_media_narrow_custom = 2131361883;
        public static final int notification_template_custom_big = 2131361884;
        public static final int notification_template_icon_group = 2131361885;
        public static final int notification_template_lines_media = 2131361886;
        public static final int notification_template_media = 2131361887;
        public static final int notification_template_media_custom = 2131361888;
        public static final int notification_template_part_chronometer = 2131361889;
        public static final int notification_template_part_time = 2131361890;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624079;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689781;
        public static final int TextAppearance_Compat_Notification_Info = 2131689782;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689783;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689784;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689785;
        public static final int TextAppearance_Compat_Notification_Media = 2131689786;
        public static final int TextAppearance_Compat_Notification_Time = 2131689787;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689788;
        public static final int TextAppearance_Compat_Notification_Title = 2131689789;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689790;
        public static final int Widget_Compat_NotificationActionContainer = 2131689907;
        public static final int Widget_Compat_NotificationActionText = 2131689908;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903227, 2130903228, 2130903229, 2130903230, 2130903231, 2130903232};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {2130903225, 2130903233, 2130903234};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] RecyclerView = {16842948, 16842993, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903264, 2130903406, 2130903423, 2130903429};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
