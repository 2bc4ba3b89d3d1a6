package io.github.fenvotix.gboardgloss;

public final class R {
    private R() {}

    public static final class array {
        public static int langs = 2130903040;
        public static int scope = 2130903041;

        private array() {}
    }

    public static final class color {
        public static int icon_bg = 2131099754;

        private color() {}
    }

    public static final class drawable {
        public static int ic_fg = 2131230884;

        private drawable() {}
    }

    public static final class id {
        public static int banner = 2131296339;
        public static int clear_glossary = 2131296360;
        public static int debug = 2131296381;
        public static int dict = 2131296393;
        public static int enable = 2131296415;
        public static int gloss_is_candidate = 2131296442;
        public static int gloss_text = 2131296443;
        public static int gloss_word = 2131296444;
        public static int glossary_status = 2131296445;
        public static int import_glossary = 2131296464;
        public static int langs = 2131296474;
        public static int mt = 2131296520;
        public static int mt_download = 2131296521;
        public static int mt_status = 2131296522;
        public static int online = 2131296563;
        public static int size = 2131296636;
        public static int status = 2131296660;
        public static int try_input = 2131296714;
        public static int try_out = 2131296715;
        public static int wifi_only = 2131296729;

        private id() {}
    }

    public static final class layout {
        public static int settings = 2131492970;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int Card = 2131886368;

        private style() {}
    }
}
