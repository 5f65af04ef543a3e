package com.veldanix.pop2;

public final class R {
    private R() {}

    public final static class drawable {

        public static int unity_static_splash=2131231506;

        private drawable() {}
    }

    public final static class mipmap {
        public static int app_icon=2131755008;
        public static int app_icon_round=2131755009;
        public static int ic_launcher_background=2131755010;
        public static int ic_launcher_foreground=2131755011;
        private mipmap() {}
    }

    public final static class string {
            public static int app_name=2131951650;

        private string() {}
    }



}
