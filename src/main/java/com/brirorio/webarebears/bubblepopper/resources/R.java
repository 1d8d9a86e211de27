package com.brirorio.webarebears.bubblepopper.resources;

public final class R {

    private R() {
    }

    public static final class mipmap {
        public static final int app_icon = 2131427328;
        public static final int ic_launcher = 2131427329;
        public static final int ic_launcher_background = 2131427330;
        public static final int ic_launcher_foreground = 2131427331;
        public static final int ic_launcher_round = 2131427332;

        private mipmap() {
        }
    }

    public static final class drawable {

        public static final int app_icon = 2131099733;
        public static final int rg_push_large_icon = 2131100002;
        public static final int rg_push_notification_image = 2131100003;
        public static final int rg_push_small_icon = 2131100004;

        private drawable() {
        }
    }
}
