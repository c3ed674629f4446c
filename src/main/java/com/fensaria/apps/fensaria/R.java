package com.fensaria.apps.fensaria;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f050057;
        public static int presplash = 0x7f050065;

        private drawable() {}
    }
    public static final class id {
        public static int author = 0x7f070029;
        public static int emptyText = 0x7f070030;
        public static int icon = 0x7f070069;
        public static int projectList = 0x7f07007a;
        public static int title = 0x7f070090;

        private id() {}
    }
    public static final class layout {
        public static int chooser_item = 0x7f090000;
        public static int main = 0x7f09000e;
        public static int project_chooser = 0x7f090015;
        public static int project_empty = 0x7f090016;

        private layout() {}
    }
    public static final class mipmap {
        public static int icon = 0x7f0a0000;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int presplash_color = 0x7f0c003d;
        public static int private_version = 0x7f0c003e;
        public static int urlScheme = 0x7f0c0040;

        private string() {}
    }
    public static final class style {
        public static int KivySupportCutout = 0x7f0d0020;

        private style() {}
    }
    public static final class xml {
        public static int filepaths = 0x7f0f0001;
        public static int network_security_config = 0x7f0f0002;

        private xml() {}
    }
}
