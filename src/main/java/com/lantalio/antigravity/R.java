package com.lantalio.antigravity;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_blob = 0x7f010001;
        public static int ic_launcher_cloud = 0x7f010002;
        public static int ic_launcher_falcon_glider = 0x7f010003;
        public static int ic_launcher_foreground = 0x7f010004;
        public static int ic_launcher_hex = 0x7f010005;
        public static int ic_launcher_liquid_gem = 0x7f010006;
        public static int ic_launcher_lantalio_core = 0x7f010007;
        public static int ic_launcher_mx_sovereign = 0x7f010008;
        public static int ic_launcher_obsidian_shield = 0x7f010009;
        public static int ic_launcher_pebble = 0x7f01000a;
        public static int ic_launcher_pointer = 0x7f01000b;
        public static int ic_launcher_prism = 0x7f01000c;
        public static int ic_launcher_round = 0x7f01000d;
        public static int ic_launcher_squircle = 0x7f01000e;
        public static int ic_launcher_star = 0x7f01000f;
        public static int ic_launcher_tablet = 0x7f010010;
        public static int ic_launcher_teardrop = 0x7f010011;
        public static int ic_launcher_wedge = 0x7f010012;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f020000;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f030000;

        private xml() {}
    }
}
