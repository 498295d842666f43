package com.tortelio.cliente;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int blue_600 = 0x7f050022;
        public static int purple_200 = 0x7f0503b2;
        public static int purple_500 = 0x7f0503b3;
        public static int purple_700 = 0x7f0503b4;
        public static int teal_200 = 0x7f0503c1;
        public static int teal_700 = 0x7f0503c2;
        public static int white = 0x7f0503c5;
        public static int gray_600 = 0x7f05006a;
        public static int gray_700 = 0x7f05006b;
        public static int ic_launcher_background = 0x7f05006e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
    }

    public static final class id {
        private id() {}
        public static int btnRetry = 0x7f080068;
        public static int layoutError = 0x7f0800f2;
        public static int layoutSplash = 0x7f0800f3;
        public static int webView = 0x7f0801fe;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main_webview = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int icon_description_home = 0x7f100048;
        public static int login_subtitle = 0x7f10004a;
        public static int login_title = 0x7f10004b;
        public static int tortelio_title = 0x7f1000c2;
    }

    public static final class style {
        private style() {}
        public static int Theme_TorteLio = 0x7f1102b8;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
