package com.elvidex.signage;

/**
 * Identificadores de recurso do aplicativo.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_background = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round      = 0x7f080003;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_perm_camera  = 0x7f040000;
        public static int ic_perm_overlay = 0x7f040001;
        public static int tv_banner       = 0x7f04000e;
    }

    public static final class string {
        private string() {}
        public static int app_name             = 0x7f090000;
        public static int perm_camera_msg      = 0x7f090001;
        public static int perm_camera_title    = 0x7f090002;
        public static int perm_continue        = 0x7f090003;
        public static int perm_overlay_msg     = 0x7f090004;
        public static int perm_overlay_title   = 0x7f090005;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
