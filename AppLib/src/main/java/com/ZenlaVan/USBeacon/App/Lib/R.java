package com.ZenlaVan.USBeacon.App.Lib;

public final class R {
    public static final class anim {
        public static int anim_bottom_in = 0x7f020000;
        public static int anim_bottom_out = 0x7f020001;
        public static int anim_left_out = 0x7f020002;
        public static int anim_right_in = 0x7f020003;
        public static int anim_up_in = 0x7f020004;
        public static int anim_up_out = 0x7f020005;
    }
    public static final class attr {
    }
}
