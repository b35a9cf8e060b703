package app.kalender;

public final class R {
    private R() {}

    public static final class string {
        public static int about              = 0x7f0e001b;
        public static int about_label        = 0x7f0e001c;
        public static int about_other_hint   = 0x7f0e001d;
        public static int about_tagline      = 0x7f0e001e;
        public static int about_who          = 0x7f0e001f;
        public static int add_note           = 0x7f0e0020;
        public static int add_short          = 0x7f0e0021;
        public static int agenda_empty       = 0x7f0e0022;
        public static int agenda_more        = 0x7f0e0023;
        public static int alarm_snooze_n     = 0x7f0e0024;
        public static int alarm_stop         = 0x7f0e0025;
        public static int alarm_title        = 0x7f0e0026;
        public static int app_name           = 0x7f0e0028;
        public static int cancel             = 0x7f0e0030;
        public static int change_event       = 0x7f0e0031;
        public static int channel_alarm      = 0x7f0e0032;
        public static int channel_alarm_desc = 0x7f0e0033;
        public static int channel_soft       = 0x7f0e0034;
        public static int channel_soft_desc  = 0x7f0e0035;
        public static int close              = 0x7f0e0036;
        public static int code_not_found     = 0x7f0e0037;
        public static int code_other_app     = 0x7f0e0038;
        public static int code_taken         = 0x7f0e0039;
        public static int comment_hint       = 0x7f0e003a;
        public static int comment_label      = 0x7f0e003b;
        public static int contact_email      = 0x7f0e004e;
        public static int delete             = 0x7f0e004f;
        public static int delete_ask         = 0x7f0e0050;
        public static int event_empty        = 0x7f0e0051;
        public static int event_text_hint    = 0x7f0e0052;
        public static int foreign_note       = 0x7f0e0053;
        public static int foreign_title      = 0x7f0e0054;
        public static int from_person        = 0x7f0e0055;
        public static int from_photo         = 0x7f0e0056;
        public static int help               = 0x7f0e0057;
        public static int help_text          = 0x7f0e0058;
        public static int hide_mark_msg      = 0x7f0e0059;
        public static int hide_mark_title    = 0x7f0e005a;
        public static int hide_mark_yes      = 0x7f0e005b;
        public static int hol_all_saints     = 0x7f0e005c;
        public static int hol_ascension      = 0x7f0e005d;
        public static int hol_boxing         = 0x7f0e005e;
        public static int hol_easter         = 0x7f0e005f;
        public static int hol_easter_monday  = 0x7f0e0060;
        public static int hol_epiphany       = 0x7f0e0061;
        public static int hol_good_friday    = 0x7f0e0062;
        public static int hol_may_day        = 0x7f0e0063;
        public static int hol_midsummer      = 0x7f0e0064;
        public static int hol_midsummer_eve  = 0x7f0e0065;
        public static int hol_national       = 0x7f0e0066;
        public static int hol_new_year       = 0x7f0e0067;
        public static int hol_nye            = 0x7f0e0068;
        public static int hol_pentecost      = 0x7f0e0069;
        public static int hol_xmas           = 0x7f0e006a;
        public static int hol_xmas_eve       = 0x7f0e006b;
        public static int lang_auto          = 0x7f0e006c;
        public static int lang_en            = 0x7f0e006d;
        public static int lang_ru            = 0x7f0e006e;
        public static int lang_sv            = 0x7f0e006f;
        public static int leave_out          = 0x7f0e0070;
        public static int leave_out_ask      = 0x7f0e0071;
        public static int left_out_none      = 0x7f0e0072;
        public static int n_min              = 0x7f0e0073;
        public static int new_event          = 0x7f0e0074;
        public static int next_alarm         = 0x7f0e0075;
        public static int no_alarms          = 0x7f0e0076;
        public static int no_reminder        = 0x7f0e0077;
        public static int note_clear         = 0x7f0e0078;
        public static int note_hint          = 0x7f0e0079;
        public static int note_title         = 0x7f0e007a;
        public static int nothing_planned    = 0x7f0e007b;
        public static int off                = 0x7f0e007c;
        public static int ok                 = 0x7f0e007d;
        public static int paste_code         = 0x7f0e007e;
        public static int people_help        = 0x7f0e007f;
        public static int photo_finish       = 0x7f0e0080;
        public static int photo_found        = 0x7f0e0081;
        public static int photo_h_comment    = 0x7f0e0082;
        public static int photo_h_place      = 0x7f0e0083;
        public static int photo_h_time       = 0x7f0e0084;
        public static int photo_intro        = 0x7f0e0085;
        public static int photo_load_failed  = 0x7f0e0086;
        public static int photo_make_now     = 0x7f0e0087;
        public static int photo_new_photo    = 0x7f0e0088;
        public static int photo_next         = 0x7f0e0089;
        public static int photo_no_camera    = 0x7f0e008a;
        public static int photo_no_date      = 0x7f0e008b;
        public static int photo_no_text      = 0x7f0e008c;
        public static int photo_ocr_failed   = 0x7f0e008d;
        public static int photo_pick         = 0x7f0e008e;
        public static int photo_pick_date    = 0x7f0e008f;
        public static int photo_read         = 0x7f0e0090;
        public static int photo_reading      = 0x7f0e0091;
        public static int photo_redo         = 0x7f0e0092;
        public static int photo_saved        = 0x7f0e0093;
        public static int photo_skip         = 0x7f0e0094;
        public static int photo_step         = 0x7f0e0095;
        public static int photo_t_comment    = 0x7f0e0096;
        public static int photo_t_place      = 0x7f0e0097;
        public static int photo_t_time       = 0x7f0e0098;
        public static int photo_take         = 0x7f0e0099;
        public static int photo_title        = 0x7f0e009a;
        public static int photo_use_auto     = 0x7f0e009b;
        public static int photo_use_found    = 0x7f0e009c;
        public static int photo_wait         = 0x7f0e009d;
        public static int photo_zoom         = 0x7f0e009e;
        public static int place_hint         = 0x7f0e009f;
        public static int place_label        = 0x7f0e00a0;
        public static int rem_0              = 0x7f0e00a1;
        public static int rem_10             = 0x7f0e00a2;
        public static int rem_1440           = 0x7f0e00a3;
        public static int rem_30             = 0x7f0e00a4;
        public static int rem_60             = 0x7f0e00a5;
        public static int rem_other          = 0x7f0e00a6;
        public static int remind_me          = 0x7f0e00a7;
        public static int remind_note        = 0x7f0e00a8;
        public static int rep_day            = 0x7f0e00a9;
        public static int rep_end_before     = 0x7f0e00aa;
        public static int rep_ends_never     = 0x7f0e00ab;
        public static int rep_ends_on        = 0x7f0e00ac;
        public static int rep_month          = 0x7f0e00ad;
        public static int rep_none           = 0x7f0e00ae;
        public static int rep_note           = 0x7f0e00af;
        public static int rep_text_d         = 0x7f0e00b0;
        public static int rep_text_m         = 0x7f0e00b1;
        public static int rep_text_w         = 0x7f0e00b2;
        public static int rep_text_y         = 0x7f0e00b3;
        public static int rep_until          = 0x7f0e00b4;
        public static int rep_week           = 0x7f0e00b5;
        public static int rep_year           = 0x7f0e00b6;
        public static int repeat             = 0x7f0e00b7;
        public static int s_address          = 0x7f0e00b8;
        public static int s_alarms           = 0x7f0e00b9;
        public static int s_alarms_note      = 0x7f0e00ba;
        public static int s_background       = 0x7f0e00bb;
        public static int s_bad_address      = 0x7f0e00bc;
        public static int s_calendar         = 0x7f0e00bd;
        public static int s_default_vis      = 0x7f0e00be;
        public static int s_events_count     = 0x7f0e00bf;
        public static int s_holidays         = 0x7f0e00c0;
        public static int s_key              = 0x7f0e00c1;
        public static int s_language         = 0x7f0e00c2;
        public static int s_left_out         = 0x7f0e00c3;
        public static int s_people           = 0x7f0e00c4;
        public static int s_people_list      = 0x7f0e00c5;
        public static int s_people_note      = 0x7f0e00c6;
        public static int s_screen           = 0x7f0e00c7;
        public static int s_server           = 0x7f0e00c8;
        public static int s_server_note      = 0x7f0e00c9;
        public static int s_snooze           = 0x7f0e00ca;
        public static int s_week_start       = 0x7f0e00cb;
        public static int s_you_are          = 0x7f0e00cc;
        public static int save               = 0x7f0e00cd;
        public static int save_my_rem        = 0x7f0e00ce;
        public static int scope_all          = 0x7f0e00cf;
        public static int scope_change_title = 0x7f0e00d0;
        public static int scope_delete_title = 0x7f0e00d1;
        public static int scope_following    = 0x7f0e00d2;
        public static int scope_this         = 0x7f0e00d3;
        public static int scr_auto           = 0x7f0e00d4;
        public static int scr_phone          = 0x7f0e00d5;
        public static int scr_tablet         = 0x7f0e00d6;
        public static int set_update_note    = 0x7f0e00d8;
        public static int set_update_title   = 0x7f0e00d9;
        public static int settings           = 0x7f0e00da;
        public static int show_again         = 0x7f0e00db;
        public static int soft_note          = 0x7f0e00dc;
        public static int sync_bad_answer    = 0x7f0e00de;
        public static int sync_held_back     = 0x7f0e00df;
        public static int sync_last          = 0x7f0e00e0;
        public static int sync_never         = 0x7f0e00e1;
        public static int sync_no_server     = 0x7f0e00e2;
        public static int sync_now           = 0x7f0e00e3;
        public static int sync_ok            = 0x7f0e00e4;
        public static int syncing            = 0x7f0e00e5;
        public static int terms              = 0x7f0e00e6;
        public static int test_alarm_title   = 0x7f0e00e7;
        public static int title              = 0x7f0e00e8;
        public static int today              = 0x7f0e00e9;
        public static int today_lc           = 0x7f0e00ea;
        public static int tomorrow           = 0x7f0e00eb;
        public static int try_alarm          = 0x7f0e00ec;
        public static int try_alarm_started  = 0x7f0e00ed;
        public static int use_theirs         = 0x7f0e00ee;
        public static int view_agenda        = 0x7f0e00ef;
        public static int view_month         = 0x7f0e00f0;
        public static int view_week          = 0x7f0e00f1;
        public static int vis_all            = 0x7f0e00f2;
        public static int vis_all_except     = 0x7f0e00f3;
        public static int vis_me             = 0x7f0e00f4;
        public static int vis_none_yet       = 0x7f0e00f5;
        public static int vis_note           = 0x7f0e00f6;
        public static int week_n             = 0x7f0e00f7;
        public static int week_title         = 0x7f0e00f8;
        public static int who_sees           = 0x7f0e00f9;
        public static int wk_mon             = 0x7f0e00fa;
        public static int wk_sun             = 0x7f0e00fb;

        private string() {}
    }

    public static final class drawable {
        public static int ic_back_arrow  = 0x7f07006c;
        public static int ic_fg          = 0x7f070073;
        public static int ic_notify      = 0x7f070074;
        public static int ic_refresh     = 0x7f070075;
        public static int ic_settings    = 0x7f070076;

        private drawable() {}
    }

    public static final class color {
        public static int ic_bg          = 0x7f050040;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher    = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class plurals {
        public static int rep_n_d        = 0x7f0d0000;
        public static int rep_n_m        = 0x7f0d0001;
        public static int rep_n_w        = 0x7f0d0002;
        public static int rep_n_y        = 0x7f0d0003;
        public static int sync_waiting   = 0x7f0d0004;

        private plurals() {}
    }

    public static final class xml {
        public static int file_paths     = 0x7f110000;

        private xml() {}
    }
}
