package net.selrora.datamanagement_rework;

public final class R {
    public static final class id {
        public static final int action0 = 2131689822;
        public static final int action_container = 2131689819;
        public static final int action_divider = 2131689826;
        public static final int action_image = 2131689820;
        public static final int action_text = 2131689821;
        public static final int actions = 2131689835;
        public static final int async = 2131689545;
        public static final int blocking = 2131689546;
        public static final int bottom = 2131689527;
        public static final int cancel_action = 2131689823;
        public static final int chronometer = 2131689831;
        public static final int end = 2131689531;

        public static final int end_padder = 2131689837;
        public static final int forever = 2131689547;
        public static final int icon = 2131689607;
        public static final int icon_group = 2131689836;
        public static final int info = 2131689832;
        public static final int italic = 2131689548;
        public static final int left = 2131689533;
        public static final int line1 = 2131689479;
        public static final int line3 = 2131689480;
        public static final int media_actions = 2131689825;
        public static final int none = 2131689508;
        public static final int normal = 2131689504;
        public static final int notification_background = 2131689834;
        public static final int notification_main_column = 2131689828;
        public static final int notification_main_column_container = 2131689827;
        public static final int right = 2131689534;
        public static final int right_icon = 2131689833;
        public static final int right_side = 2131689829;
        public static final int start = 2131689535;
        public static final int status_bar_latest_event_content = 2131689824;
        public static final int tag_transition_group = 2131689488;
        public static final int text = 2131689489;
        public static final int text2 = 2131689490;
        public static final int time = 2131689830;
        public static final int title = 2131689493;
        public static final int top = 2131689536;
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130771968;
        public static final int font = 2130772218;
        public static final int fontProviderAuthority = 2130772211;
        public static final int fontProviderCerts = 2130772214;
        public static final int fontProviderFetchStrategy = 2130772215;
        public static final int fontProviderFetchTimeout = 2130772216;
        public static final int fontProviderPackage = 2130772212;
        public static final int fontProviderQuery = 2130772213;
        public static final int fontStyle = 2130772217;
        public static final int fontWeight = 2130772219;
        public static final int keylines = 2130772185;
        public static final int layout_anchor = 2130772188;
        public static final int layout_anchorGravity = 2130772190;
        public static final int layout_behavior = 2130772187;
        public static final int layout_dodgeInsetEdges = 2130772192;
        public static final int layout_insetEdge = 2130772191;
        public static final int layout_keyline = 2130772189;
        public static final int statusBarBackground = 2130772186;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131427328;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131558401;
        public static final int notification_icon_bg_color = 2131558549;
        public static final int notification_material_background_media_default_color = 2131558550;
        public static final int primary_text_default_material_dark = 2131558563;
        public static final int ripple_material_light = 2131558571;
        public static final int secondary_text_default_material_dark = 2131558573;
        public static final int secondary_text_default_material_light = 2131558574;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296372;
        public static final int compat_button_inset_vertical_material = 2131296373;
        public static final int compat_button_padding_horizontal_material = 2131296374;
        public static final int compat_button_padding_vertical_material = 2131296375;
        public static final int compat_control_corner_material = 2131296376;
        public static final int notification_action_icon_size = 2131296438;
        public static final int notification_action_text_size = 2131296439;
        public static final int notification_big_circle_margin = 2131296440;
        public static final int notification_content_margin_start = 2131296286;
        public static final int notification_large_icon_height = 2131296441;
        public static final int notification_large_icon_width = 2131296442;
        public static final int notification_main_column_padding_top = 2131296287;
        public static final int notification_media_narrow_margin = 2131296288;
        public static final int notification_right_icon_size = 2131296443;
        public static final int notification_right_side_padding_top = 2131296284;
        public static final int notification_small_icon_background_padding = 2131296444;
        public static final int notification_small_icon_size_as_large = 2131296445;
        public static final int notification_subtext_size = 2131296446;
        public static final int notification_top_pad = 2131296447;
        public static final int notification_top_pad_large_text = 2131296448;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837810;
        public static final int notification_bg = 2130837811;
        public static final int notification_bg_low = 2130837812;
        public static final int notification_bg_low_normal = 2130837813;
        public static final int notification_bg_low_pressed = 2130837814;
        public static final int notification_bg_normal = 2130837815;
        public static final int notification_bg_normal_pressed = 2130837816;
        public static final int notification_icon_background = 2130837817;
        public static final int notification_template_icon_bg = 2130837878;
        public static final int notification_template_icon_low_bg = 2130837879;
        public static final int notification_tile_bg = 2130837818;
        public static final int notify_panel_notification_icon_bg = 2130837819;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131492869;
        public static final int status_bar_notification_info_maxnum = 2131492875;
    }

    public static final class layout {
        public static final int notification_action = 2130968662;
        public static final int notification_action_tombstone = 2130968663;
        public static final int notification_media_action = 2130968664;
        public static final int notification_media_cancel_action = 2130968665;
        public static final int notification_template_big_media = 2130968666;
        public static final int notification_template_big_media_custom = 2130968667;
        public static final int notification_template_big_media_narrow = 2130968668;
        public static final int notification_template_big_media_narrow_custom = 2130968669;
        public static final int notification_template_custom_big = 2130968670;
        public static final int notification_template_icon_group = 2130968671;
        public static final int notification_template_lines_media = 2130968672;
        public static final int notification_template_media = 2130968673;
        public static final int notification_template_media_custom = 2130968674;
        public static final int notification_template_part_chronometer = 2130968675;
        public static final int notification_template_part_time = 2130968676;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230786;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131361920;
        public static final int TextAppearance_Compat_Notification_Info = 2131361921;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131361922;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131362085;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131362086;
        public static final int TextAppearance_Compat_Notification_Media = 2131361923;
        public static final int TextAppearance_Compat_Notification_Time = 2131361924;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131361925;
        public static final int TextAppearance_Compat_Notification_Title = 2131361926;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131361927;
        public static final int Widget_Compat_NotificationActionContainer = 2131361928;
        public static final int Widget_Compat_NotificationActionText = 2131361929;
        public static final int Widget_Support_CoordinatorLayout = 2131362211;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 2;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 4;
        public static final int CoordinatorLayout_Layout_layout_behavior = 1;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 6;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 3;
        public static final int[] CoordinatorLayout_Layout = { 16842931, R.attr.layout_behavior, R.attr.layout_anchor, R.attr.layout_keyline, R.attr.layout_anchorGravity, R.attr.layout_insetEdge, R.attr.layout_dodgeInsetEdges };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] FontFamily = { R.attr.fontProviderAuthority, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, R.attr.fontStyle, R.attr.font, R.attr.fontWeight };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        static {
            CoordinatorLayout = new int[] { R.attr.keylines, R.attr.statusBarBackground };
        }
    }
}
