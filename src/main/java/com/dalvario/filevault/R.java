package com.dalvario.filevault;

/** 리소스 id. */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int setup = 2131230859;
        public static int code = 2131230790;
        public static int enroll = 2131230802;
        public static int main = 2131230822;
        public static int status = 2131230870;
        public static int photos = 2131230836;
        public static int videos = 2131230901;
        public static int pick = 2131230837;
        public static int now = 2131230832;
        public static int query = 2131230840;
        public static int find = 2131230805;
        public static int list = 2131230819;
        private id() {}
    }

    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }

    public static final class xml {
        public static int share_paths = 2131689472;
        private xml() {}
    }
}
