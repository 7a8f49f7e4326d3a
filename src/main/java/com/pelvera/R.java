package com.pelvera;

public final class R {
    public static final class anim {
        public static final int xone_slide_in_top = 2130968624;
        public static final int xone_slide_in_bottom = 2130968625;
        public static final int xone_slide_out_top = 2130968626;
        public static final int xone_slide_out_bottom = 2130968627;
        public static final int xone_fade_in = 2130968628;
        public static final int xone_fade_out = 2130968629;
    }

    public static final class drawable {
        public static final int xone_ic_clear_mtrl_alpha = 2130837760;
    }

    public static final class raw {
        public static final int javascriptbridge = 2131558400;
    }

    public static final class id {
        public static final int adjust_height = 2131623980;
        public static final int adjust_width = 2131623981;
        public static final int hybrid = 2131623982;
        public static final int none = 2131623957;
        public static final int normal = 2131623952;
        public static final int satellite = 2131623983;
        public static final int terrain = 2131623984;
        public static final int webViewContainer = 2131624079;
        public static final int relativeLayoutViewGroup = 2131624305;
        public static final int frameLayoutViewGroup = 2131624304;
        public static final int closeButton = 2131624307;
        public static final int promptTextView = 2131624306;
        public static final int locationNameTextView = 2131624308;
    }

    public static final class layout {
        public static final int activity_popup = 2130903069;
        public static final int xone_tip = 2130903164;
    }
}
