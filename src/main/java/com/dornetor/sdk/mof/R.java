package com.dornetor.sdk.mof;

public final class R {
    public static final class anim {
        public static final int dornetor_logo_fade_in=0x7f040000;
        public static final int dornetor_logo_fade_out=0x7f040001;
    }
    public static final class attr {
        public static final int done_button_text=0x7f010004;
        public static final int extra_fields=0x7f010001;
        public static final int is_cropped=0x7f010011;
        public static final int multi_select=0x7f010007;
        public static final int radius_in_meters=0x7f010008;
        public static final int results_limit=0x7f010009;
        public static final int search_text=0x7f01000a;
        public static final int show_pictures=0x7f010000;
        public static final int show_title_bar=0x7f010002;
        public static final int title_text=0x7f010003;
        public static final int title_bar_background=0x7f010005;
        public static final int done_button_background=0x7f010006;
        public static final int fetch_user_info=0x7f01000d;
        public static final int login_text=0x7f01000e;
        public static final int confirm_logout=0x7f01000c;
        public static final int logout_text=0x7f01000f;
        public static final int preset_size=0x7f010010;
        public static final int show_search_box=0x7f01000b;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060000;
        public static final int ga_reportUncaughtExceptions=0x7f060001;
    }
    public static final class color {
        public static final int background=0x7f090003;
        public static final int com_facebook_picker_search_bar_background=0x7f090000;
        public static final int com_facebook_picker_search_bar_text=0x7f090001;
        public static final int divider=0x7f090002;
        public static final int com_facebook_loginview_text_color=0x7f090008;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f090007;
        public static final int com_facebook_blue=0x7f090004;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f090006;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f090005;
    }
    public static final class dimen {
        public static final int com_facebook_picker_place_image_size=0x7f080000;
        public static final int com_facebook_picker_divider_width=0x7f08000d;
        public static final int margin_title=0x7f080001;
        public static final int margin_item=0x7f080003;
        public static final int com_facebook_loginview_padding_right=0x7f080011;
        public static final int margin=0x7f080002;
        public static final int payment_height=0x7f080007;
        public static final int min_height=0x7f080005;
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f080014;
        public static final int text_size_small=0x7f080009;
        public static final int activity_vertical_margin=0x7f080004;
        public static final int payment_width=0x7f080006;
        public static final int text_size=0x7f080008;
        public static final int default_size=0x7f08000c;
        public static final int finish_label_width=0x7f08000a;
        public static final int finish_item_height=0x7f08000b;
        public static final int com_facebook_loginview_text_size=0x7f080015;
        public static final int com_facebook_loginview_padding_bottom=0x7f080013;
        public static final int com_facebook_loginview_padding_left=0x7f080010;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f080017;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f08000e;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f08000f;
        public static final int com_facebook_loginview_padding_top=0x7f080012;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f080016;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f080018;
    }
    public static final class drawable {
        public static final int com_facebook_profile_picture_blank_square=0x7f02001c;
        public static final int com_facebook_button_blue_normal=0x7f020002;
        public static final int com_facebook_button_grey_pressed=0x7f020009;
        public static final int com_facebook_picker_default_separator_color=0x7f02002a;
        public static final int com_facebook_picker_item_background=0x7f020010;
        public static final int com_facebook_button_grey_normal=0x7f020008;
        public static final int com_facebook_picker_top_button=0x7f020018;
        public static final int com_facebook_top_button=0x7f02001e;
        public static final int com_facebook_close=0x7f02000a;
        public static final int com_facebook_button_blue=0x7f020000;
        public static final int com_facebook_picker_list_pressed=0x7f020013;
        public static final int com_facebook_place_default_icon=0x7f020019;
        public static final int com_facebook_logo=0x7f02000f;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f02001b;
        public static final int com_facebook_button_blue_pressed=0x7f020003;
        public static final int com_facebook_button_check_on=0x7f020006;
        public static final int com_facebook_button_check=0x7f020004;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f02001f;
        public static final int com_facebook_loginbutton_silver=0x7f02000e;
        public static final int com_facebook_picker_list_longpressed=0x7f020012;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020016;
        public static final int com_facebook_picker_list_selector=0x7f020014;
        public static final int com_facebook_profile_default_icon=0x7f02001a;
        public static final int com_facebook_button_grey_focused=0x7f020007;
        public static final int com_facebook_list_section_header_background=0x7f02000d;
        public static final int com_facebook_button_check_off=0x7f020005;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020015;
        public static final int com_facebook_top_background=0x7f02001d;
        public static final int com_facebook_picker_list_focused=0x7f020011;
        public static final int com_facebook_list_divider=0x7f02000c;
        public static final int com_facebook_inverse_icon=0x7f02000b;
        public static final int com_facebook_button_blue_focused=0x7f020001;
        public static final int com_facebook_picker_magnifier=0x7f020017;
        public static final int dornetor_bar_left_bg=0x7f020021;
        public static final int dornetor_base_launcher=0x7f020022;
        public static final int dornetor_facebook_icon=0x7f020023;
        public static final int dornetor_google_icon=0x7f020024;
        public static final int dornetor_loginform_bg2=0x7f020025;
        public static final int dornetor_logo=0x7f020026;
        public static final int dornetor_widget_bg=0x7f020027;
        public static final int dornetor_widget_close_left=0x7f020028;
        public static final int dornetor_widget_close_right=0x7f020029;
    }
    public static final class id {
        public static final int com_facebook_picker_search_text=0x7f070014;
        public static final int com_facebook_picker_title_bar_stub=0x7f070010;
        public static final int com_facebook_picker_list_view=0x7f070003;
        public static final int dornetor_logo_img=0x7f07003a;
        public static final int dornetor_google_auth_divider=0x7f070024;
        public static final int dornetor_payment_google_progress=0x7f07003c;
        public static final int dornetor_payment_webview_alert_layout=0x7f070047;
        public static final int large=0x7f070002;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f070015;
        public static final int dornetor_facebook_auth_progress=0x7f070020;
        public static final int dornetor_payment_webview=0x7f070045;
        public static final int small=0x7f070000;
        public static final int dornetor_googleplus_auth_divider=0x7f07002a;
        public static final int dornetor_login_webview_progress=0x7f070036;
        public static final int com_facebook_search_bar_view=0x7f070013;
        public static final int com_facebook_picker_done_button=0x7f07000e;
        public static final int dornetor_payment_webview_progress=0x7f07001b;
        public static final int dornetor_google_auth_title=0x7f070023;
        public static final int dornetor_payment_google_alert=0x7f07003d;
        public static final int com_facebook_picker_activity_circle=0x7f070004;
        public static final int normal=0x7f070001;
        public static final int com_facebook_picker_title_bar=0x7f070011;
        public static final int com_facebook_login_activity_progress_bar=0x7f070005;
        public static final int com_facebook_picker_list_section_header=0x7f07000c;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f070016;
        public static final int com_facebook_picker_row_activity_circle=0x7f070006;
        public static final int dornetor_google_auth_list=0x7f070026;
        public static final int dornetor_popup_webview=0x7f07004a;
        public static final int com_facebook_picker_checkbox_stub=0x7f07000b;
        public static final int com_facebook_picker_divider=0x7f07000f;
        public static final int com_facebook_picker_title=0x7f07000a;
        public static final int dornetor_googleplus_auth_progress=0x7f07002b;
        public static final int dornetor_googleplus_auth_title=0x7f070029;
        public static final int com_facebook_picker_checkbox=0x7f070007;
        public static final int dornetor_google_auth_alert_layout=0x7f070027;
        public static final int dornetor_googleplus_auth_alert_layout=0x7f07002d;
        public static final int dornetor_ad_webview=0x7f070018;
        public static final int com_facebook_picker_image=0x7f070008;
        public static final int dornetor_widget_close_left=0x7f07005f;
        public static final int dornetor_payment_webview_btn=0x7f070049;
        public static final int dornetor_login_webview=0x7f070033;
        public static final int com_facebook_picker_profile_pic_stub=0x7f070009;
        public static final int com_facebook_picker_top_bar=0x7f07000d;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f070017;
        public static final int container=0x7f07002f;
        public static final int pgtools_bg=0x7f070060;
        public static final int pgtools_btn1=0x7f070061;
        public static final int pgtools_description=0x7f070062;
        public static final int picker_subtitle=0x7f070012;
        public static final int dornetor_ad_bottom=0x7f07001c;
        public static final int dornetor_ad_close=0x7f07001d;
        public static final int dornetor_ad_progress_layout=0x7f07001a;
        public static final int dornetor_ad_root=0x7f070019;
        public static final int dornetor_facebook_auth_alert=0x7f070022;
        public static final int dornetor_facebook_auth_alert_layout=0x7f070021;
        public static final int dornetor_facebook_auth_divider=0x7f07001f;
        public static final int dornetor_facebook_auth_title=0x7f07001e;
        public static final int dornetor_facebook_login_button=0x7f070051;
        public static final int dornetor_google_auth_alert=0x7f070028;
        public static final int dornetor_google_auth_progress=0x7f070025;
        public static final int dornetor_google_login_button=0x7f070052;
        public static final int dornetor_googleplus_auth_alert=0x7f07002e;
        public static final int dornetor_googleplus_auth_list=0x7f07002c;
        public static final int dornetor_login_account=0x7f07004c;
        public static final int dornetor_login_alert=0x7f07004f;
        public static final int dornetor_login_list=0x7f070032;
        public static final int dornetor_login_list_divider=0x7f070031;
        public static final int dornetor_login_login=0x7f070050;
        public static final int dornetor_login_password=0x7f07004d;
        public static final int dornetor_login_progress=0x7f070053;
        public static final int dornetor_login_signup=0x7f07004e;
        public static final int dornetor_login_title=0x7f070030;
        public static final int dornetor_login_webview_alert=0x7f070038;
        public static final int dornetor_login_webview_alert_layout=0x7f070037;
        public static final int dornetor_login_webview_btn=0x7f070039;
        public static final int dornetor_login_webview_edt=0x7f070034;
        public static final int dornetor_login_webview_progress_layout=0x7f070035;
        public static final int dornetor_payment_close_button=0x7f07003f;
        public static final int dornetor_payment_google_progress_layout=0x7f07003b;
        public static final int dornetor_payment_new_webview=0x7f07003e;
        public static final int dornetor_payment_new_webview_alert=0x7f070043;
        public static final int dornetor_payment_new_webview_alert_layout=0x7f070042;
        public static final int dornetor_payment_new_webview_btn=0x7f070044;
        public static final int dornetor_payment_new_webview_progress=0x7f070041;
        public static final int dornetor_payment_new_webview_progress_layout=0x7f070040;
        public static final int dornetor_payment_webview_alert=0x7f070048;
        public static final int dornetor_payment_webview_progress_layout=0x7f070046;
        public static final int dornetor_progress=0x7f07004b;
        public static final int dornetor_signup_account=0x7f070054;
        public static final int dornetor_signup_alert=0x7f070057;
        public static final int dornetor_signup_female=0x7f070059;
        public static final int dornetor_signup_male=0x7f070058;
        public static final int dornetor_signup_password=0x7f070055;
        public static final int dornetor_signup_password2=0x7f070056;
        public static final int dornetor_signup_progress=0x7f07005b;
        public static final int dornetor_signup_signup=0x7f07005a;
        public static final int dornetor_widget_close_right=0x7f07005e;
        public static final int dornetor_widget_gridview=0x7f07005d;
        public static final int dornetor_widget_test=0x7f07005c;
    }
    public static final class layout {
        public static final int dornetor_widget_item=0x7f03001f;
        public static final int com_facebook_picker_checkbox=0x7f030003;
        public static final int dornetor_facebook_auth=0x7f03000f;
        public static final int com_facebook_picker_list_section_header=0x7f030006;
        public static final int dornetor_google_auth=0x7f030010;
        public static final int com_facebook_usersettingsfragment=0x7f03000d;
        public static final int com_facebook_picker_title_bar=0x7f030008;
        public static final int com_facebook_login_activity_layout=0x7f030001;
        public static final int dornetor_progress=0x7f03001b;
        public static final int com_facebook_placepickerfragment=0x7f03000a;
        public static final int com_facebook_friendpickerfragment=0x7f030000;
        public static final int dornetor_google_auth_list_item=0x7f030011;
        public static final int com_facebook_picker_activity_circle_row=0x7f030002;
        public static final int com_facebook_picker_image=0x7f030004;
        public static final int com_facebook_picker_list_row=0x7f030005;
        public static final int com_facebook_picker_search_box=0x7f030007;
        public static final int com_facebook_picker_title_bar_stub=0x7f030009;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03000b;
        public static final int com_facebook_search_bar_layout=0x7f03000c;
        public static final int dornetor_ad=0x7f03000e;
        public static final int dornetor_googleplus_auth=0x7f030012;
        public static final int dornetor_home=0x7f030013;
        public static final int dornetor_login=0x7f030014;
        public static final int dornetor_login_webview=0x7f030015;
        public static final int dornetor_logo=0x7f030016;
        public static final int dornetor_payment_google=0x7f030017;
        public static final int dornetor_payment_new_webview=0x7f030018;
        public static final int dornetor_payment_webview=0x7f030019;
        public static final int dornetor_popup=0x7f03001a;
        public static final int dornetor_dornetor_login=0x7f03001c;
        public static final int dornetor_dornetor_signup=0x7f03001d;
        public static final int dornetor_widget=0x7f03001e;
    }
    public static final class string {
        public static final int common_signin_button_text_long=0x7f050029;
        public static final int com_facebook_logo_content_description=0x7f050008;
        public static final int com_facebook_loginview_logged_in_as=0x7f050004;
        public static final int auth_client_availability_notification_title=0x7f05002a;
        public static final int ga_trackingId=0x7f050000;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f050005;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f050009;
        public static final int com_facebook_placepicker_subtitle_format=0x7f05000c;
        public static final int dornetor_login_signup=0x7f05001b;
        public static final int common_google_play_services_enable_text=0x7f050021;
        public static final int common_google_play_services_update_title=0x7f050023;
        public static final int common_google_play_services_update_button=0x7f050028;
        public static final int com_facebook_requesterror_relogin=0x7f050016;
        public static final int common_google_play_services_unknown_issue=0x7f050025;
        public static final int com_facebook_picker_done_button_text=0x7f05000f;
        public static final int dornetor_gamecode=0x7f05001a;
        public static final int com_facebook_nearby=0x7f050011;
        public static final int com_facebook_requesterror_password_changed=0x7f050017;
        public static final int com_facebook_requesterror_permissions=0x7f050019;
        public static final int common_google_play_services_install_text_tablet=0x7f05001e;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f05000b;
        public static final int common_google_play_services_install_button=0x7f05001f;
        public static final int com_facebook_requesterror_web_login=0x7f050015;
        public static final int auth_client_play_services_err_notification_msg=0x7f05002b;
        public static final int com_facebook_loginview_log_out_action=0x7f050006;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f05000e;
        public static final int com_facebook_internet_permission_error_title=0x7f050013;
        public static final int common_google_play_services_enable_button=0x7f050022;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f05000a;
        public static final int com_facebook_loginview_log_in_button=0x7f050003;
        public static final int common_google_play_services_update_text=0x7f050024;
        public static final int common_google_play_services_install_text_phone=0x7f05001d;
        public static final int com_facebook_loginview_cancel_action=0x7f050007;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f05000d;
        public static final int com_facebook_internet_permission_error_message=0x7f050014;
        public static final int com_facebook_requesterror_reconnect=0x7f050018;
        public static final int com_facebook_loginview_log_out_button=0x7f050002;
        public static final int common_google_play_services_unsupported_title=0x7f050026;
        public static final int com_facebook_choose_friends=0x7f050010;
        public static final int common_google_play_services_install_title=0x7f05001c;
        public static final int common_google_play_services_enable_title=0x7f050020;
        public static final int auth_client_requested_by_msg=0x7f05002c;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f050001;
        public static final int common_google_play_services_unsupported_text=0x7f050027;
        public static final int com_facebook_loading=0x7f050012;
    }
    public static final class style {
        public static final int com_facebook_loginview_silver_style=0x7f0a0001;
        public static final int com_facebook_loginview_default_style=0x7f0a0000;
    }
    public static final class styleable {
        public static final int com_facebook_picker_fragment_show_pictures=0;
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        public static final int com_facebook_login_view_confirm_logout=0;
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        public static final int com_facebook_picker_fragment_done_button_background=6;
        public static final int com_facebook_login_view_login_text=2;
        public static final int com_facebook_picker_fragment_extra_fields=1;
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        public static final int com_facebook_place_picker_fragment_search_text=2;
        public static final int com_facebook_picker_fragment_title_text=3;
        public static final int com_facebook_profile_picture_view_is_cropped=1;
        public static final int com_facebook_login_view_fetch_user_info=1;
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        public static final int com_facebook_profile_picture_view_preset_size=0;
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        public static final int com_facebook_login_view_logout_text=3;
        public static final int com_facebook_picker_fragment_done_button_text=4;
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010007
        };
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        public static final int[] com_facebook_picker_fragment = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010010, 0x7f010011
        };
        public static final int[] com_facebook_login_view = {
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };
    }
}
