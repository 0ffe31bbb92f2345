package com.welritor.live.pad;

public final class R {
    public static final class style {
        public static final int AppTheme     = 0x7f040000;
        public static final int SplashTheme  = 0x7f040001;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class drawable {
        public static final int logo_big   = 0x7f010000;
        public static final int splash_bg  = 0x7f010001;
        public static final int tv_banner  = 0x7f010002;
    }
}
