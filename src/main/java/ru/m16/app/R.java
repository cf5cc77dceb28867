package ru.m16.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int shell_icon_bg = 0x7f0502fd;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_shell = 0x7f070099;
        public static int ic_shell_glyph = 0x7f07009a;
        public static int ic_stat_shell = 0x7f07009b;
        /** Трёхточечная кнопка меню. */
        public static int ic_more = 0x7f070093;
    }

    public static final class id {
        private id() {}

        public static int action = 0x7f080030;
        public static int description = 0x7f08007e;
        public static int empty = 0x7f08009a;
        public static int icon = 0x7f0800c0;
        public static int list = 0x7f0800d7;
        public static int more = 0x7f0800fc;
        public static int status = 0x7f080186;
        public static int store_button = 0x7f080188;
        public static int title = 0x7f0801ab;
        public static int update_banner = 0x7f0801c1;
        public static int update_button = 0x7f0801c2;
        public static int update_text = 0x7f0801c3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_home = 0x7f0b001c;
        public static int item_app = 0x7f0b002f;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Shell = 0x7f0f0274;
        public static int Theme_Shell_WebApp = 0x7f0f0275;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
    }
}
