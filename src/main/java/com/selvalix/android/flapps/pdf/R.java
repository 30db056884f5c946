package com.selvalix.android.flapps.pdf;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f010000;
        public static final int activity_vertical_margin=0x7f010001;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int button_normal=0x7f020001;
        public static final int button_normalc=0x7f020002;
        public static final int button_pressed=0x7f020003;
        public static final int buttonc=0x7f020004;
        public static final int dico_pdf=0x7f020005;
        public static final int ic_copyright_white_24dp=0x7f020006;
        public static final int logo=0x7f020007;
    }
    public static final class id {
        public static final int button_copyright=0x7f030000;
        public static final int button_download_free=0x7f030001;
        public static final int button_download_full=0x7f030002;
        public static final int button_open=0x7f030003;
        public static final int text_download=0x7f030004;
        public static final int text_open=0x7f030005;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
    }
    public static final class string {
        public static final int app_desc=0x7f050000;
        public static final int app_download=0x7f050001;
        public static final int app_name=0x7f050002;
        public static final int not_used=0x7f050003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
