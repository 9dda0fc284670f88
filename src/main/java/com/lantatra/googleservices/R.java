package com.lantatra.googleservices;

public final class R {

    public static final class string {

        public static int auth_client_needs_enabling_title  = 0x7f020019;
        public static int auth_client_needs_installation_title  = 0x7f02001a;
        public static int auth_client_needs_update_title  = 0x7f02001b;
        public static int auth_client_play_services_err_notification_msg  = 0x7f02001c;
        
        public static int auth_client_requested_by_msg  = 0x7f02001d;
        public static int auth_client_using_bad_version_title  = 0x7f020018;
        public static int common_google_play_services_enable_button  = 0x7f02000a;
        public static int common_google_play_services_enable_text  = 0x7f020009;
        public static int common_google_play_services_enable_title  = 0x7f020008;
        public static int common_google_play_services_install_button  = 0x7f020007;
        public static int common_google_play_services_install_text_phone  =
                0x7f020005;
        public static int common_google_play_services_install_text_tablet  =
                0x7f020006;
        public static int common_google_play_services_install_title  = 0x7f020004;
        public static int common_google_play_services_invalid_account_text  =
                0x7f020010;
        public static int common_google_play_services_invalid_account_title  =
                0x7f02000f;
        public static int common_google_play_services_network_error_text  =
                0x7f02000e;
        public static int common_google_play_services_network_error_title  =
                0x7f02000d;
        public static int common_google_play_services_unknown_issue  = 0x7f020011;
        public static int common_google_play_services_unsupported_date_text  =
                0x7f020014;
        public static int common_google_play_services_unsupported_text  = 0x7f020013;
        public static int common_google_play_services_unsupported_title  =
                0x7f020012;
        public static int common_google_play_services_update_button  = 0x7f020015;
        public static int common_google_play_services_update_text  = 0x7f02000c;
        public static int common_google_play_services_update_title  = 0x7f02000b;
        public static int common_signin_button_text  = 0x7f020016;
        public static int common_signin_button_text_long  = 0x7f020017;
        
        
        public static int gamehelper_app_misconfigured          = 0x7f020001;
        public static int gamehelper_license_failed             = 0x7f020002;
        public static int gamehelper_sign_in_failed             = 0x7f020000;
        public static int gamehelper_unknown_error              = 0x7f020003;
    }
    
    public static final class attr {
    }
    
}
