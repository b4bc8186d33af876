package com.evdadex.remote;

public final class R {
    private R() {}

    public static final class drawable {
        public static int logo = 0x7f020000;
        public static int logo_full = 0x7f020001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f040001;
        public static int tagline = 0x7f04003b;
        public static int status_idle = 0x7f040037;
        public static int status_connecting = 0x7f040036;
        public static int status_waiting_confirm = 0x7f04003a;
        public static int status_no_glasses = 0x7f040038;
        public static int status_connected = 0x7f040035;
        public static int status_retrying = 0x7f040039;
        public static int connect = 0x7f040006;
        public static int disconnect = 0x7f04000a;
        public static int disconnect_confirm_title = 0x7f04000c;
        public static int disconnect_confirm_body = 0x7f04000b;
        public static int forget = 0x7f040012;
        public static int forget_confirm_title = 0x7f040014;
        public static int forget_confirm_body = 0x7f040013;
        public static int cancel = 0x7f040005;
        public static int start_hint = 0x7f040030;
        public static int start_hint_prefix = 0x7f040033;
        public static int start_hint_button = 0x7f040031;
        public static int start_hint_suffix = 0x7f040034;
        public static int connect_hint_prefix = 0x7f040008;
        public static int connect_hint_button = 0x7f040007;
        public static int connect_hint_suffix = 0x7f040009;
        public static int hint_trackpad = 0x7f040015;
        public static int keyboard = 0x7f040016;
        public static int recenter_pointer = 0x7f040025;
        public static int av_offset = 0x7f040002;
        public static int av_offset_hint = 0x7f040004;
        public static int screen_off = 0x7f04002e;
        public static int av_offset_auto = 0x7f040003;
        public static int start_hint_line1 = 0x7f040032;
        public static int no_glasses_hint = 0x7f04001b;
        public static int eula_title = 0x7f040011;
        public static int eula_body = 0x7f04000e;
        public static int eula_accept = 0x7f04000d;
        public static int eula_link = 0x7f04000f;
        public static int about = 0x7f040000;
        public static int version = 0x7f04003c;
        public static int website = 0x7f04003d;
        public static int licenses = 0x7f040019;
        public static int licenses_body = 0x7f04001a;
        public static int report_problem = 0x7f04002b;
        public static int report_fill = 0x7f040029;
        public static int report_email_hint = 0x7f040027;
        public static int report_message_hint = 0x7f04002a;
        public static int report_attach_log = 0x7f040026;
        public static int report_send = 0x7f04002c;
        public static int report_sent = 0x7f04002d;
        public static int report_failed = 0x7f040028;
        public static int settings = 0x7f04002f;
        public static int pair_connect = 0x7f04001e;
        public static int pair_ip_hint = 0x7f04001f;
        public static int pair_pin_hint = 0x7f040021;
        public static int eula_read = 0x7f040010;
        public static int language = 0x7f040018;
        public static int lang_system = 0x7f040017;
        public static int pair_title = 0x7f040024;
        public static int pair_step1 = 0x7f040022;
        public static int pair_step2 = 0x7f040023;
        public static int pair_or = 0x7f040020;
        public static int notif_channel = 0x7f04001c;
        public static int notif_text = 0x7f04001d;
        private string() {}
    }
}
