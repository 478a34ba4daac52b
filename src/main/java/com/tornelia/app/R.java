package com.tornelia.app;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131034198;
        public static int round_close_36 = 2131034199;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131623936;
    }
    public static final class style {
        private style() {}
        public static int Theme_TorneLia = 2131492909;
    }
}
