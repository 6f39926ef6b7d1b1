package com.obtaria.property;

public final class R {

    public static final class string {
        public static int app_name = 2131689500;
        public static int start_url = 2131689650;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HexaProperty = 2131755559;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {
        }
    }

    private R() {
    }

    public static final class id {
        public static int progress = 2131296578;
        public static int web = 2131296705;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131230866;

        private drawable() {
        }
    }

    public static final class color {
        public static int background = 2131099677;
        public static int primary = 2131100398;
        public static int primary_dark = 2131100399;

        private color() {
        }
    }
}
