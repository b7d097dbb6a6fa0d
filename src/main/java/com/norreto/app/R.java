package com.norreto.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f010000;
        public static int gold = 0x7f010001;
        public static int ic_launcher_background = 0x7f010002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;

        private drawable() {}
    }

    public static final class id {
        public static int splash = 0x7f030000;
        public static int splashName = 0x7f030001;
        public static int splashSpinner = 0x7f030002;
        public static int webView = 0x7f030003;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;

        private string() {}
    }

    public static final class style {
        public static int Theme_MODEM99 = 0x7f070000;

        private style() {}
    }
}
