package com.example.sadraseirco;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020012;
        public static int purple_500 = 0x7f020013;
        public static int purple_700 = 0x7f020014;
        public static int teal_200 = 0x7f020015;
        public static int teal_700 = 0x7f020016;
        public static int white = 0x7f020019;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04001b;
        public static int ic_launcher_foreground = 0x7f04001c;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int account_inactive_cell_label = 0x7f090000;
        public static int account_inactive_logout = 0x7f090001;
        public static int account_inactive_message = 0x7f090002;
        public static int account_inactive_retry = 0x7f090003;
        public static int account_inactive_title = 0x7f090004;
        public static int app_name = 0x7f090008;
        public static int app_update_download_failed = 0x7f090009;
        public static int app_update_download_started = 0x7f09000a;
        public static int app_update_enable_unknown_sources = 0x7f09000b;
        public static int app_update_in_progress = 0x7f09000c;
        public static int app_update_install_prompt = 0x7f09000d;
        public static int app_update_invalid_url = 0x7f09000e;
        public static int driver_info_android_version = 0x7f09002c;
        public static int driver_info_android_version_value = 0x7f09002d;
        public static int driver_info_back = 0x7f09002e;
        public static int driver_info_device = 0x7f09002f;
        public static int driver_info_installation_id = 0x7f090030;
        public static int driver_info_location_service = 0x7f090031;
        public static int driver_info_network = 0x7f090032;
        public static int driver_info_offline = 0x7f090033;
        public static int driver_info_online = 0x7f090034;
        public static int driver_info_open = 0x7f090035;
        public static int driver_info_pending_count = 0x7f090036;
        public static int driver_info_pending_sync = 0x7f090037;
        public static int driver_info_refresh = 0x7f090038;
        public static int driver_info_running = 0x7f090039;
        public static int driver_info_section_app = 0x7f09003a;
        public static int driver_info_section_device = 0x7f09003b;
        public static int driver_info_section_sync = 0x7f09003c;
        public static int driver_info_section_trip = 0x7f09003d;
        public static int driver_info_server_trip_id = 0x7f09003e;
        public static int driver_info_stopped = 0x7f09003f;
        public static int driver_info_sync_clear = 0x7f090040;
        public static int driver_info_sync_ok = 0x7f090041;
        public static int driver_info_sync_partial = 0x7f090042;
        public static int driver_info_sync_ready = 0x7f090043;
        public static int driver_info_sync_state = 0x7f090044;
        public static int driver_info_sync_waiting_network = 0x7f090045;
        public static int driver_info_test_update = 0x7f090046;
        public static int driver_info_title = 0x7f090047;
        public static int driver_info_trip_active = 0x7f090048;
        public static int driver_info_trip_active_chip = 0x7f090049;
        public static int driver_info_trip_duration = 0x7f09004a;
        public static int driver_info_trip_inactive = 0x7f09004b;
        public static int driver_info_trip_status = 0x7f09004c;
        public static int driver_info_version_label = 0x7f09004d;
        public static int no_internet_message = 0x7f090095;
        public static int no_internet_title = 0x7f090096;
        public static int no_internet_trip_pending_message = 0x7f090097;
        public static int page_load_error_message = 0x7f090099;
        public static int page_load_error_title = 0x7f09009a;
        public static int retry = 0x7f09009d;
        public static int setup_background_location_desc = 0x7f09009f;
        public static int setup_background_location_guide = 0x7f0900a0;
        public static int setup_background_location_title = 0x7f0900a1;
        public static int setup_battery_desc = 0x7f0900a2;
        public static int setup_battery_guide = 0x7f0900a3;
        public static int setup_battery_title = 0x7f0900a4;
        public static int setup_confirm_done = 0x7f0900a5;
        public static int setup_enter_panel = 0x7f0900a6;
        public static int setup_grant_permission = 0x7f0900a7;
        public static int setup_guide_generic = 0x7f0900a8;
        public static int setup_guide_huawei = 0x7f0900a9;
        public static int setup_guide_oneplus = 0x7f0900aa;
        public static int setup_guide_oppo = 0x7f0900ab;
        public static int setup_guide_samsung = 0x7f0900ac;
        public static int setup_guide_vivo = 0x7f0900ad;
        public static int setup_guide_xiaomi = 0x7f0900ae;
        public static int setup_location_desc = 0x7f0900af;
        public static int setup_location_guide = 0x7f0900b0;
        public static int setup_location_title = 0x7f0900b1;
        public static int setup_manufacturer_desc = 0x7f0900b2;
        public static int setup_manufacturer_title = 0x7f0900b3;
        public static int setup_notifications_desc = 0x7f0900b4;
        public static int setup_notifications_guide = 0x7f0900b5;
        public static int setup_notifications_title = 0x7f0900b6;
        public static int setup_open_settings = 0x7f0900b7;
        public static int setup_progress = 0x7f0900b8;
        public static int setup_screen_subtitle = 0x7f0900b9;
        public static int setup_screen_title = 0x7f0900ba;
        public static int setup_step_done = 0x7f0900bb;
        public static int trip_action_loading = 0x7f0900c6;
        public static int trip_end = 0x7f0900c7;
        public static int trip_notification_channel = 0x7f0900c8;
        public static int trip_notification_channel_desc = 0x7f0900c9;
        public static int trip_notification_text = 0x7f0900ca;
        public static int trip_notification_text_offline = 0x7f0900cb;
        public static int trip_notification_text_offline_pending = 0x7f0900cc;
        public static int trip_notification_title = 0x7f0900cd;
        public static int trip_start = 0x7f0900ce;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SadraSeirCo = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;

        private xml() {
        }
    }
}
