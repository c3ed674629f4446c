package com.fensaria.apps.kvlibs;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        
        /**
         * Resource ID for file_paths.xml.
         */
        public static int file_paths = 0x7f0f0000;
    }

}
