package com.rensavo.schedulealarmmanager;

public final class R {
    public static final class string {
        public static final int action_settings = 0x7f07007f;
        public static final int app_name = 0x7f070080;
        public static final int hello_world = 0x7f07008b;
        public static final int title_activity_weekly_schedule = 0x7f0700a8;
    }
    public static final class menu {
        public static final int show_schedules = 0x7f0f0009;
    }
    public static final class layout {
        public static final int activity_show_schedules = 0x7f040020;
        public static final int fragment_show_schedules = 0x7f040036;
    }
    public static final class id {
        public static final int action_settings = 0x7f0e00b7;
        public static final int container = 0x7f0e0074;
    }
    public static final class drawable {
        public static final int ic_sam_launcher = 0x7f020073;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0a0019;
        public static final int activity_vertical_margin = 0x7f0a004c;
    }
}
