package com.zenvivel.club;

public final class R {
    public static final class string {
        public static int app_name = 0x7f0a0005;
        public static int login_title = 0x7f0a0021;
        public static int login_email = 0x7f0a001e;
        public static int login_password = 0x7f0a0020;
        public static int login_button = 0x7f0a001d;
        public static int login_error = 0x7f0a001f;
        public static int catalog_error = 0x7f0a000d;
        public static int retry = 0x7f0a0066;
        public static int action_install = 0x7f0a0000;
        public static int action_update = 0x7f0a0002;
        public static int action_open = 0x7f0a0001;
        public static int status_not_installed = 0x7f0a006f;
        public static int status_up_to_date = 0x7f0a0071;
        public static int status_update = 0x7f0a0072;
        public static int status_downloading = 0x7f0a006c;
        public static int status_installing = 0x7f0a006e;
        public static int status_uninstalling = 0x7f0a0070;
        public static int status_error = 0x7f0a006d;
        public static int subscription_active = 0x7f0a0073;
        public static int subscription_grace = 0x7f0a0075;
        public static int subscription_expired = 0x7f0a0074;
        public static int subscription_ordissimo = 0x7f0a0078;
        public static int subscription_renew = 0x7f0a0079;
        public static int subscription_no_account = 0x7f0a0076;
        public static int subscription_not_verified = 0x7f0a0077;
        public static int notif_expired_title = 0x7f0a005e;
        public static int notif_expired_text = 0x7f0a005d;
        public static int notif_updates_title = 0x7f0a0061;
        public static int subscription_title = 0x7f0a007a;
        public static int notif_grace_title = 0x7f0a0060;
        public static int notif_grace_text = 0x7f0a005f;
        public static int all_up_to_date = 0x7f0a0003;
        public static int permission_install_text = 0x7f0a0063;
        public static int permission_install_button = 0x7f0a0062;
        public static int end_title = 0x7f0a001a;
        public static int end_text = 0x7f0a0019;
        public static int end_step1 = 0x7f0a0013;
        public static int end_step1_button = 0x7f0a0014;
        public static int end_step2 = 0x7f0a0015;
        public static int end_step2_done = 0x7f0a0016;
        public static int end_step3 = 0x7f0a0017;
        public static int end_step3_button = 0x7f0a0018;

        private string() {}
    }

    public static final class style {
        public static int Theme_ZenviVelClub = 0x7f0b000a;

        private style() {}
    }

    public static final class plurals {
        public static int notif_updates_text = 0x7f090002;
        public static int install_all = 0x7f090001;
        public static int update_all = 0x7f090003;
        public static int end_step2_button = 0x7f090000;

        private plurals() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    private R() {}
}
