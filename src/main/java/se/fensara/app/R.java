package se.fensara.app;

public final class R {
    private R() { }

    public static final class color {
        public static int launcher_background = 0x7f02000f;

        private color() { }
    }

    public static final class drawable {
        public static int brand_wordmark = 0x7f040000;
        public static int ic_launcher = 0x7f04001c;
        public static int ic_launcher_artwork = 0x7f04001d;
        public static int ic_notification = 0x7f04001e;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int BaseAppTheme = 0x7f0b0001;

        private style() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() { }
    }
}
