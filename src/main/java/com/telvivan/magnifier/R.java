package com.telvivan.magnifier;

public final class R {
    public static final class anim {
        public static final int info_scale_in_left = 2130771968;
        public static final int info_scale_out_left = 2130771969;
        public static final int scale_in_bottom = 2130771970;
        public static final int scale_in_center = 2130771971;
        public static final int scale_in_left = 2130771972;
        public static final int scale_in_right = 2130771973;
        public static final int scale_in_top = 2130771974;
        public static final int scale_out_bottom = 2130771975;
        public static final int scale_out_center = 2130771976;
        public static final int scale_out_left = 2130771977;
        public static final int scale_out_right = 2130771978;
        public static final int scale_out_top = 2130771979;
        public static final int settings_scale_in_right = 2130771980;
        public static final int settings_scale_out_right = 2130771981;
    }

    public static final class attr {
        public static final int adSize = 2130837504;
        public static final int adSizes = 2130837505;
        public static final int adUnitId = 2130837506;
        public static final int font = 2130837507;
        public static final int fontProviderAuthority = 2130837508;
        public static final int fontProviderCerts = 2130837509;
        public static final int fontProviderFetchStrategy = 2130837510;
        public static final int fontProviderFetchTimeout = 2130837511;
        public static final int fontProviderPackage = 2130837512;
        public static final int fontProviderQuery = 2130837513;
        public static final int fontStyle = 2130837514;
        public static final int fontWeight = 2130837515;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968576;
        public static final int notification_icon_bg_color = 2130968577;
        public static final int notification_material_background_media_default_color = 2130968578;
        public static final int primary_text_default_material_dark = 2130968579;
        public static final int ripple_material_light = 2130968580;
        public static final int secondary_text_default_material_dark = 2130968581;
        public static final int secondary_text_default_material_light = 2130968582;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034112;
        public static final int compat_button_inset_vertical_material = 2131034113;
        public static final int compat_button_padding_horizontal_material = 2131034114;
        public static final int compat_button_padding_vertical_material = 2131034115;
        public static final int compat_control_corner_material = 2131034116;
        public static final int image_button_border = 2131034117;
        public static final int notification_action_icon_size = 2131034118;
        public static final int notification_action_text_size = 2131034119;
        public static final int notification_big_circle_margin = 2131034120;
        public static final int notification_content_margin_start = 2131034121;
        public static final int notification_large_icon_height = 2131034122;
        public static final int notification_large_icon_width = 2131034123;
        public static final int notification_main_column_padding_top = 2131034124;
        public static final int notification_media_narrow_margin = 2131034125;
        public static final int notification_right_icon_size = 2131034126;
        public static final int notification_right_side_padding_top = 2131034127;
        public static final int notification_small_icon_background_padding = 2131034128;
        public static final int notification_small_icon_size_as_large = 2131034129;
        public static final int notification_subtext_size = 2131034130;
        public static final int notification_top_pad = 2131034131;
        public static final int notification_top_pad_large_text = 2131034132;
    }

    public static final class drawable {
        public static final int browse_left = 2131099648;
        public static final int browse_right = 2131099649;
        public static final int camera = 2131099650;
        public static final int color_processors = 2131099651;
        public static final int delete = 2131099652;
        public static final int envelope = 2131099653;
        public static final int exclamation = 2131099654;
        public static final int exposure_compensation_thumb_bar = 2131099655;
        public static final int external = 2131099656;
        public static final int freeze = 2131099657;
        public static final int freeze_button_background = 2131099658;
        public static final int gallery = 2131099659;
        public static final int gallery_button_background = 2131099660;
        public static final int gesture_control = 2131099661;
        public static final int gestures_magnification_control = 2131099662;
        public static final int gestures_zoom_control = 2131099663;
        public static final int grayscale = 2131099664;
        public static final int image_button_background = 2131099665;
        public static final int info_misc = 2131099666;
        public static final int lamp = 2131099667;
        public static final int left = 2131099668;
        public static final int loupe = 2131099669;
        public static final int loupe_distortion = 2131099670;
        public static final int loupe_normal = 2131099671;
        public static final int loupes = 2131099672;
        public static final int magnification_thumb_bar = 2131099673;
        public static final int menu_info_settings = 2131099674;
        public static final int misc = 2131099675;
        public static final int misc_button_background = 2131099676;
        public static final int more_apps = 2131099677;
        public static final int negative = 2131099678;
        public static final int notification_action_background = 2131099679;
        public static final int notification_bg = 2131099680;
        public static final int notification_bg_low = 2131099681;
        public static final int notification_bg_low_normal = 2131099682;
        public static final int notification_bg_low_pressed = 2131099683;
        public static final int notification_bg_normal = 2131099684;
        public static final int notification_bg_normal_pressed = 2131099685;
        public static final int notification_icon_background = 2131099686;
        public static final int notification_template_icon_bg = 2131099687;
        public static final int notification_template_icon_low_bg = 2131099688;
        public static final int notification_tile_bg = 2131099689;
        public static final int notify_panel_notification_icon_bg = 2131099690;
        public static final int pattern_amlifier = 2131099691;
        public static final int positive = 2131099692;
        public static final int right_menu = 2131099693;
        public static final int rotate = 2131099694;
        public static final int save = 2131099695;
        public static final int settings_misc = 2131099696;
        public static final int share = 2131099697;
        public static final int share_app = 2131099698;
        public static final int show = 2131099699;
        public static final int snowflake = 2131099700;
        public static final int trash = 2131099701;
        public static final int trash_open = 2131099702;
        public static final int zoom_thumb_bar = 2131099703;
    }

    public static final class id {
        public static final int action0 = 2131165184;
        public static final int action_container = 2131165185;
        public static final int action_divider = 2131165186;
        public static final int action_image = 2131165187;
        public static final int action_text = 2131165188;
        public static final int actions = 2131165189;
        public static final int ad_view = 2131165190;
        public static final int aperture_bar = 2131165191;
        public static final int aperture_bar_frame = 2131165192;
        public static final int async = 2131165193;
        public static final int background_radio = 2131165194;
        public static final int blocking = 2131165195;
        public static final int brigh_screen = 2131165196;
        public static final int browse_left_button = 2131165197;
        public static final int browse_right_button = 2131165198;
        public static final int button_cancel = 2131165199;
        public static final int button_close_the_app = 2131165200;
        public static final int button_do_not_close_the_app = 2131165201;
        public static final int button_do_not_show = 2131165202;
        public static final int button_uninstall = 2131165203;
        public static final int camera_button = 2131165204;
        public static final int cancel_action = 2131165205;
        public static final int chronometer = 2131165206;
        public static final int color_button = 2131165207;
        public static final int custom_focus_area = 2131165208;
        public static final int custom_focus_area_bar = 2131165209;
        public static final int custom_focus_area_text = 2131165210;
        public static final int dialog_gestures_icon = 2131165211;
        public static final int dialog_gestures_message = 2131165212;
        public static final int distortion_extent_bar = 2131165213;
        public static final int end_padder = 2131165214;
        public static final int focus_continuously_radio = 2131165215;
        public static final int focus_group = 2131165216;
        public static final int focus_radio = 2131165217;
        public static final int focus_tapping_radio = 2131165218;
        public static final int forever = 2131165219;
        public static final int freeze_button = 2131165220;
        public static final int freeze_delay_bar = 2131165221;
        public static final int freeze_when_in_focus = 2131165222;
        public static final int gallery_button = 2131165223;
        public static final int gallery_buttons = 2131165224;
        public static final int gallery_exit_button = 2131165225;
        public static final int gallery_external_button = 2131165226;
        public static final int gallery_space = 2131165227;
        public static final int gallery_trash_button = 2131165228;
        public static final int gallery_view = 2131165229;
        public static final int gray_background_radio = 2131165230;
        public static final int icon = 2131165231;
        public static final int icon_group = 2131165232;
        public static final int info = 2131165233;
        public static final int info_aperture = 2131165234;
        public static final int info_flip_left = 2131165235;
        public static final int info_flip_right = 2131165236;
        public static final int info_gallery = 2131165237;
        public static final int info_lamp = 2131165238;
        public static final int info_pick_external = 2131165239;
        public static final int info_save = 2131165240;
        public static final int info_share = 2131165241;
        public static final int info_trash = 2131165242;
        public static final int info_zoom = 2131165243;
        public static final int italic = 2131165244;
        public static final int keep_camera_on_when_not_shown = 2131165245;
        public static final int lamp_button = 2131165246;
        public static final int lamp_space = 2131165247;
        public static final int line1 = 2131165248;
        public static final int line3 = 2131165249;
        public static final int loupe_button = 2131165250;
        public static final int magnification_bar = 2131165251;
        public static final int magnification_bar_frame = 2131165252;
        public static final int media_actions = 2131165253;
        public static final int menu_button = 2131165254;
        public static final int menu_info_button = 2131165255;
        public static final int menu_info_view = 2131165256;
        public static final int menu_misc_button = 2131165257;
        public static final int menu_misc_view = 2131165258;
        public static final int menu_settings_button = 2131165259;
        public static final int menu_settings_view = 2131165260;
        public static final int misc_view = 2131165261;
        public static final int normal = 2131165262;
        public static final int notification_background = 2131165263;
        public static final int notification_main_column = 2131165264;
        public static final int notification_main_column_container = 2131165265;
        public static final int original_background_radio = 2131165266;
        public static final int picture_text = 2131165267;
        public static final int right_icon = 2131165268;
        public static final int right_side = 2131165269;
        public static final int rotate_button = 2131165270;
        public static final int rotate_space = 2131165271;
        public static final int save_button = 2131165272;
        public static final int scene = 2131165273;
        public static final int share_button = 2131165274;
        public static final int show_ads = 2131165275;
        public static final int show_button = 2131165276;
        public static final int show_rotate_button_box = 2131165277;
        public static final int show_space = 2131165278;
        public static final int sound_effects = 2131165279;
        public static final int sound_volume_bar = 2131165280;
        public static final int sound_volume_text = 2131165281;
        public static final int status_bar_latest_event_content = 2131165282;
        public static final int tapping_group = 2131165283;
        public static final int text = 2131165284;
        public static final int text2 = 2131165285;
        public static final int time = 2131165286;
        public static final int title = 2131165287;
        public static final int trash_button = 2131165288;
        public static final int use_device_menu_key = 2131165289;
        public static final int use_device_zoom = 2131165290;
    }

    public static final class integer {
        public static final int animation_duration = 2131230720;
        public static final int cancel_button_image_alpha = 2131230721;
        public static final int google_play_services_version = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230723;
    }

    public static final class layout {
        public static final int activity_main = 2131296256;
        public static final int delete = 2131296257;
        public static final int dialog_distortion = 2131296258;
        public static final int dialog_finish = 2131296259;
        public static final int dialog_gestures = 2131296260;
        public static final int dialog_low_precision = 2131296261;
        public static final int dialog_no_camera = 2131296262;
        public static final int dialog_no_opengl_camera = 2131296263;
        public static final int dialog_pattern_amplifier = 2131296264;
        public static final int gallery = 2131296265;
        public static final int menu = 2131296266;
        public static final int notification_action = 2131296267;
        public static final int notification_action_tombstone = 2131296268;
        public static final int notification_media_action = 2131296269;
        public static final int notification_media_cancel_action = 2131296270;
        public static final int notification_template_big_media = 2131296271;
        public static final int notification_template_big_media_custom = 2131296272;
        public static final int notification_template_big_media_narrow = 2131296273;
        public static final int notification_template_big_media_narrow_custom = 2131296274;
        public static final int notification_template_custom_big = 2131296275;
        public static final int notification_template_icon_group = 2131296276;
        public static final int notification_template_lines_media = 2131296277;
        public static final int notification_template_media = 2131296278;
        public static final int notification_template_media_custom = 2131296279;
        public static final int notification_template_part_chronometer = 2131296280;
        public static final int notification_template_part_time = 2131296281;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131361792;
        public static final int ic_launcher_round = 2131361793;
    }

    public static final class raw {
        public static final int focus_fail_chirp = 2131427328;
        public static final int focus_success = 2131427329;
        public static final int screen_vs = 2131427330;
        public static final int source_ps = 2131427331;
    }

    public static final class string {
        public static final int ad_app_id = 2131492864;
        public static final int ad_unit_id = 2131492865;
        public static final int app_name = 2131492866;
        public static final int bright_screen = 2131492867;
        public static final int cancel = 2131492868;
        public static final int cannot_share = 2131492869;
        public static final int close_the_app = 2131492870;
        public static final int common_google_play_services_unknown_issue = 2131492871;
        public static final int custom_focus_area = 2131492872;
        public static final int custom_focus_area_size = 2131492873;
        public static final int dialog_distortion_message = 2131492874;
        public static final int dialog_distortion_title = 2131492875;
        public static final int distortion_extent = 2131492876;
        public static final int do_not_close_the_app = 2131492877;
        public static final int do_not_show = 2131492878;
        public static final int do_you_want_to_close_the_app = 2131492879;
        public static final int exposure_compensation = 2131492880;
        public static final int external = 2131492881;
        public static final int filter = 2131492882;
        public static final int flip_left = 2131492883;
        public static final int flip_right = 2131492884;
        public static final int focus_continuous = 2131492885;
        public static final int focus_tapping = 2131492886;
        public static final int focus_title = 2131492887;
        public static final int freeze = 2131492888;
        public static final int freeze_delay = 2131492889;
        public static final int freeze_when_in_focus = 2131492890;
        public static final int gallery = 2131492891;
        public static final int gesture_control_init_message = 2131492892;
        public static final int gesture_zoom_control_init_message = 2131492893;
        public static final int gestures = 2131492894;
        public static final int gray_background = 2131492895;
        public static final int keep_camera_on_when_not_shown = 2131492896;
        public static final int lamp = 2131492897;
        public static final int loupe = 2131492898;
        public static final int loupe_distorting_surrounding = 2131492899;
        public static final int loupe_title = 2131492900;
        public static final int magnification = 2131492901;
        public static final int menu = 2131492902;
        public static final int more_apps = 2131492903;
        public static final int no_camera_message = 2131492904;
        public static final int no_camera_title = 2131492905;
        public static final int opengl_camera_message = 2131492906;
        public static final int opengl_camera_title = 2131492907;
        public static final int original_background = 2131492908;
        public static final int other_settings_title = 2131492909;
        public static final int pattern_amplifier = 2131492910;
        public static final int pattern_amplifier_dialog = 2131492911;
        public static final int pattern_amplifier_init_message = 2131492912;
        public static final int pattern_amplifier_title = 2131492913;
        public static final int precision_message = 2131492914;
        public static final int precision_title = 2131492915;
        public static final int rotate = 2131492916;
        public static final int s1 = 2131492917;
        public static final int s2 = 2131492918;
        public static final int s3 = 2131492919;
        public static final int s4 = 2131492920;
        public static final int s5 = 2131492921;
        public static final int s6 = 2131492922;
        public static final int s7 = 2131492923;
        public static final int save_image = 2131492924;
        public static final int send_email = 2131492925;
        public static final int send_email_title = 2131492926;
        public static final int share_app = 2131492927;
        public static final int share_app_title = 2131492928;
        public static final int share_image = 2131492929;
        public static final int share_no_store = 2131492930;
        public static final int share_title = 2131492931;
        public static final int show = 2131492932;
        public static final int show_ads_check_box = 2131492933;
        public static final int show_rotation_button = 2131492934;
        public static final int sound = 2131492935;
        public static final int sound_volume = 2131492936;
        public static final int status_bar_notification_info_overflow = 2131492937;
        public static final int trash = 2131492938;
        public static final int uninstall_the_app = 2131492939;
        public static final int use_device_menu_key = 2131492940;
        public static final int use_zoom = 2131492941;
        public static final int zoom = 2131492942;
    }

    public static final class style {
        public static final int AppTheme = 2131558400;
        public static final int CenterAnimation = 2131558401;
        public static final int LeftAnimation = 2131558402;
        public static final int RightAnimation = 2131558403;
        public static final int TextAppearance_Compat_Notification = 2131558404;
        public static final int TextAppearance_Compat_Notification_Info = 2131558405;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558406;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558407;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558408;
        public static final int TextAppearance_Compat_Notification_Media = 2131558409;
        public static final int TextAppearance_Compat_Notification_Time = 2131558410;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558411;
        public static final int TextAppearance_Compat_Notification_Title = 2131558412;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558413;
        public static final int Theme_IAPTheme = 2131558414;
        public static final int Widget_Compat_NotificationActionContainer = 2131558415;
        public static final int Widget_Compat_NotificationActionText = 2131558416;
        public static final int image_button_style = 2131558417;
        public static final int space_style = 2131558418;
        public static final int text = 2131558419;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily = new int[]{R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = new int[]{R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
