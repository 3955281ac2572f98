package de.zenlavia.jaipur.tv;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_JaipurTv = 0x7f0a0008;
        private style() {}
    }

    public static final class color {
        public static int felt = 0x7f020004;
        public static int gold = 0x7f020005;
        public static int gold_light = 0x7f020006;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_fg = 0x7f080001;
        private mipmap() {}
    }
}
