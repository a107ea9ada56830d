package ru.pririvo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int app_accent = 2131034141;
        public static int app_accent_pressed = 2131034142;
        public static int app_grid = 2131034143;
        public static int app_surface = 2131034144;
        public static int app_text = 2131034145;
        public static int app_text_dim = 2131034146;
        public static int app_text_muted = 2131034147;
        public static int ic_launcher_background = 2131034186;
        public static int notification_accent = 2131034199;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_launcher_monochrome = 2131165334;
        public static int ic_stat_notify = 2131165335;
        public static int native_logo_intro = 2131165337;
        public static int native_logo_loop = 2131165338;
        public static int native_retry_button = 2131165339;
        public static int splash = 2131165353;
        public static int splash_blank = 2131165354;
        public static int splash_logo = 2131165355;
    }

    public static final class id {
        private id() {}

        public static int native_state_content = 2131230838;
        public static int native_state_eyebrow = 2131230839;
        public static int native_state_logo = 2131230840;
        public static int native_state_message = 2131230841;
        public static int native_state_progress = 2131230842;
        public static int native_state_retry = 2131230843;
        public static int native_state_root = 2131230844;
        public static int native_state_title = 2131230845;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int view_native_state = 2131427373;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 2131558401;
        public static int isrg_root_x2 = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int image_chooser_title = 2131623997;
        public static int native_dialog_cancel = 2131623998;
        public static int native_dialog_continue = 2131623999;
        public static int native_dialog_done = 2131624000;
        public static int native_dialog_ok = 2131624001;
        public static int native_state_error_eyebrow = 2131624002;
        public static int native_state_error_message = 2131624003;
        public static int native_state_error_title = 2131624004;
        public static int native_state_loading_eyebrow = 2131624005;
        public static int native_state_loading_message = 2131624006;
        public static int native_state_loading_title = 2131624007;
        public static int native_state_offline_eyebrow = 2131624008;
        public static int native_state_offline_message = 2131624009;
        public static int native_state_offline_title = 2131624010;
        public static int native_state_retry = 2131624011;
        public static int notification_channel_chat = 2131624013;
        public static int notification_channel_games = 2131624014;
        public static int notification_channel_news = 2131624015;
        public static int notification_channel_retention = 2131624016;
        public static int notification_channel_voice_call = 2131624026;
        public static int package_name = 2131624017;
        public static int project_id = 2131624018;
        public static int share_chooser_title = 2131624020;
        public static int title_activity_main = 2131624022;
        public static int voice_call_text = 2131624023;
        public static int voice_call_text_channel = 2131624024;
        public static int voice_call_title = 2131624025;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
        public static int network_security_config = 2131820547;
    }
}
