package ir.belmevel.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int th_primary = 2131034886;
        public static int th_secondary = 2131034887;
        public static int th_muted = 2131034885;
        public static int th_text = 2131034888;
        public static int th_bg = 2131034884;

        public static int ic_launcher_background = 2131034207;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo_belmevel = 2131165339;
        public static int ic_launcher_foreground = 2131165328;
        public static int ic_stat_belmevel = 2131165337;
    }

    public static final class id {
        private id() {}

        public static int root = 2131231052;
        public static int swipeRefresh = 2131231112;
        public static int webView = 2131231174;
        public static int offline = 2131231007;
        public static int retryButton = 2131231046;
        public static int splash = 2131231091;
        public static int splashLogo = 2131231092;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int offline_title = 2131689630;
        public static int offline_body = 2131689629;
        public static int retry = 2131689636;
        public static int loading = 2131689527;
        public static int notif_channel_desc = 2131689628;
    }

    public static final class style {
        private style() {}

        public static int Theme_BelmeVel = 2131755636;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131886080;
    }
}
