package com.dalberix.mobile;

public final class R {
    private R() {
    }

    public static final class string {
        public static int account_error_credentials = 2131623963;

        public static int account_error_login_bounds = 2131623964;

        public static int account_error_password_bounds = 2131623965;

        public static int account_error_secure_storage = 2131623966;

        public static int account_intro = 2131623967;

        public static int account_login_hint = 2131623968;

        public static int account_password_hint = 2131623969;

        public static int account_signed_in_balance_format = 2131623970;

        public static int account_signed_in_format = 2131623971;

        public static int account_title = 2131623972;

        public static int account_working = 2131623973;

        public static int app_name = 2131623975;

        public static int btn_apply = 2131623983;

        public static int btn_create_account = 2131623984;

        public static int btn_english = 2131623985;

        public static int btn_send = 2131623986;

        public static int btn_sign_in = 2131623987;

        public static int btn_spanish = 2131623988;

        public static int chat_error_auth = 2131623999;

        public static int chat_error_bad_message = 2131624000;

        public static int chat_error_conflict = 2131624001;

        public static int chat_error_disabled = 2131624002;

        public static int chat_error_exhausted = 2131624003;

        public static int chat_error_limit = 2131624004;

        public static int chat_error_offline = 2131624005;

        public static int chat_error_rate_limited = 2131624006;

        public static int chat_history = 2131624007;

        public static int chat_history_empty = 2131624008;

        public static int chat_history_loaded = 2131624009;

        public static int chat_history_loading = 2131624010;

        public static int chat_input_hint = 2131624011;

        public static int chat_need_account = 2131624012;

        public static int chat_new = 2131624013;

        public static int chat_new_started = 2131624014;

        public static int chat_queued_waiting = 2131624015;

        public static int chat_replied_hint = 2131624016;

        public static int chat_replied_via = 2131624017;

        public static int chat_results_updated = 2131624018;

        public static int chat_speak_off = 2131624019;

        public static int chat_speak_on = 2131624020;

        public static int chat_thinking = 2131624021;

        public static int chat_title = 2131624022;

        public static int chat_waiting_reconnect = 2131624023;

        public static int current_language = 2131624026;

        public static int diag_copied = 2131624027;

        public static int diag_failed = 2131624028;

        public static int diag_report_hint = 2131624029;

        public static int fleet_alerts_cleared = 2131624038;

        public static int fleet_approve = 2131624039;

        public static int fleet_approved = 2131624040;

        public static int fleet_cancelled = 2131624041;

        public static int fleet_empty_workers = 2131624042;

        public static int fleet_error_format = 2131624043;

        public static int fleet_loaded = 2131624044;

        public static int fleet_mark_read = 2131624045;

        public static int fleet_master_required = 2131624046;

        public static int fleet_no_alerts = 2131624047;

        public static int fleet_no_jobs = 2131624048;

        public static int fleet_no_summary = 2131624049;

        public static int fleet_no_tasks = 2131624050;

        public static int fleet_notifications_header = 2131624051;

        public static int fleet_opencode_failed = 2131624052;

        public static int fleet_opencode_loading = 2131624053;

        public static int fleet_opencode_pending = 2131624054;

        public static int fleet_opencode_refresh = 2131624055;

        public static int fleet_raw_hide = 2131624056;

        public static int fleet_raw_show = 2131624057;

        public static int fleet_refresh = 2131624058;

        public static int fleet_reject = 2131624059;

        public static int fleet_router = 2131624060;

        public static int fleet_section_engineering = 2131624061;

        public static int fleet_section_recent = 2131624062;

        public static int fleet_section_results = 2131624063;

        public static int fleet_section_sessions = 2131624064;

        public static int fleet_section_system = 2131624065;

        public static int fleet_section_video = 2131624066;

        public static int fleet_session_btn_interrupt = 2131624067;

        public static int fleet_session_btn_message = 2131624068;

        public static int fleet_session_dialog_cancel = 2131624069;

        public static int fleet_session_dialog_confirm = 2131624070;

        public static int fleet_session_interrupt_body = 2131624071;

        public static int fleet_session_interrupt_title = 2131624072;

        public static int fleet_session_message_hint = 2131624073;

        public static int fleet_speak_summary = 2131624074;

        public static int fleet_spending = 2131624075;

        public static int fleet_tasks_header = 2131624076;

        public static int fleet_tasks_summary = 2131624077;

        public static int fleet_title = 2131624078;

        public static int fleet_workers_header = 2131624079;

        public static int fleet_working = 2131624080;

        public static int gate_subtitle_both = 2131624081;

        public static int gate_title = 2131624082;

        public static int generic_voice_label = 2131624083;

        public static int home_btn_account = 2131624085;

        public static int home_btn_chat = 2131624086;

        public static int home_btn_master = 2131624087;

        public static int home_ready = 2131624088;

        public static int home_subtitle = 2131624089;

        public static int mic_char = 2131624130;

        public static int mic_desc = 2131624131;

        public static int microphone_prompt = 2131624132;

        public static int next_step_account = 2131624195;

        public static int next_step_permissions = 2131624196;

        public static int next_step_voice = 2131624197;

        public static int next_up_title = 2131624198;

        public static int personalized_voice_label = 2131624204;

        public static int settings_language_hint = 2131624209;

        public static int settings_language_label = 2131624210;

        public static int unknown_voice_label = 2131624214;

        public static int voice_failed_format = 2131624215;

        public static int voice_listening = 2131624216;

        public static int youtube_btn_connect = 2131624217;

        public static int youtube_btn_disconnect = 2131624218;

        public static int youtube_btn_disconnect_confirm = 2131624219;

        public static int youtube_client_id_hint = 2131624220;

        public static int youtube_section_title = 2131624221;

        public static int youtube_status_authorization_failed = 2131624222;

        public static int youtube_status_channel_load_failed = 2131624223;

        public static int youtube_status_connected_format = 2131624224;

        public static int youtube_status_connecting = 2131624225;

        public static int youtube_status_disconnected = 2131624226;

        public static int youtube_status_error_no_client = 2131624227;

        public static int youtube_status_not_connected = 2131624228;

        public static int youtube_status_token_failed = 2131624229;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_account = 2131427356;

        public static int activity_chat = 2131427357;

        public static int activity_fleet = 2131427358;

        public static int activity_home = 2131427359;

        public static int activity_language_gate = 2131427360;

        public static int activity_settings_language = 2131427361;

        private layout() {
        }
    }

    public static final class drawable {
        public static int bg_rounded_card = 2131165305;

        public static int ic_launcher = 2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_chat_history = 2131230813;

        public static int btn_chat_mic = 2131230814;

        public static int btn_chat_new = 2131230815;

        public static int btn_chat_send = 2131230816;

        public static int btn_chat_speak = 2131230817;

        public static int btn_create_account = 2131230818;

        public static int btn_english = 2131230819;

        public static int btn_fleet_refresh = 2131230820;

        public static int btn_open_account = 2131230821;

        public static int btn_open_chat = 2131230822;

        public static int btn_open_master = 2131230823;

        public static int btn_open_settings = 2131230824;

        public static int btn_sign_in = 2131230825;

        public static int btn_spanish = 2131230826;

        public static int btn_youtube_connect = 2131230827;

        public static int btn_youtube_disconnect = 2131230828;

        public static int chat_input = 2131230838;

        public static int chat_scroll = 2131230839;

        public static int chat_status = 2131230840;

        public static int chat_thread = 2131230841;

        public static int fleet_container = 2131230916;

        public static int fleet_status = 2131230917;

        public static int input_login = 2131230944;

        public static int input_password = 2131230945;

        public static int input_youtube_client_id = 2131230946;

        public static int toolbar = 2131231172;

        public static int txt_account_intro = 2131231187;

        public static int txt_account_status = 2131231188;

        public static int txt_account_title = 2131231189;

        public static int txt_chat_title = 2131231190;

        public static int txt_current_language = 2131231191;

        public static int txt_diag_report = 2131231192;

        public static int txt_fleet_title = 2131231193;

        public static int txt_gate_subtitle = 2131231194;

        public static int txt_gate_title = 2131231195;

        public static int txt_home_ready = 2131231196;

        public static int txt_home_subtitle = 2131231197;

        public static int txt_home_title = 2131231198;

        public static int txt_next_up = 2131231199;

        public static int txt_youtube_status = 2131231200;

        public static int txt_youtube_title = 2131231201;

        private id() {
        }
    }

    public static final class color {
        public static int az_on_primary = 2131034141;

        public static int az_on_primary_container = 2131034142;

        public static int az_primary = 2131034143;

        public static int az_primary_container = 2131034144;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_Dalberix = 2131690018;

        private style() {
        }
    }
}
