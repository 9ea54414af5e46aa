package com.lornelix.business.suite.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099762;
        public static int ic_launcher_brand_blue = 2131099763;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon_foreground = 2131230839;
        public static int app_icon_full = 2131230840;
        public static int ic_launcher_background = 2131230891;
        public static int ic_launcher_foreground = 2131230892;
        public static int splash = 2131230974;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492893;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820611;
        public static int package_name = 2131820741;
        public static int title_activity_main = 2131820757;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886089;
        public static int AppTheme_NoActionBar = 2131886091;
        public static int AppTheme_NoActionBarLaunch = 2131886092;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int config = 2132017153;
        public static int data_extraction_rules = 2132017154;
        public static int file_paths = 2132017155;
        public static int network_security_config = 2132017157;
        private xml() {}
    }
}
