package com.quarinor.speaker.otaservice;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int colorAccent = 2130968578;
        public static final int colorPrimary = 2130968576;
        public static final int colorPrimaryDark = 2130968577;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class raw {
        public static final int beginupgrade = 2130903040;
        public static final int downloadupgrade = 2130903041;
        public static final int nowupgrade = 2130903042;
        public static final int sweet_upgrade_done = 2130903043;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }
}
