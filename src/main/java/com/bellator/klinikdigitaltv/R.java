package com.bellator.klinikdigitaltv;

public final class R {
    public static final class color {
        public static int setup_background = 0x7f050051;
        public static int setup_error = 0x7f050052;
        public static int setup_input_background = 0x7f050053;
        public static int setup_text_hint = 0x7f050054;
        public static int setup_text_primary = 0x7f050055;
        public static int setup_text_secondary = 0x7f050056;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f07004f;
        public static int ic_launcher = 0x7f07005e;
        private drawable() {}
    }

    public static final class id {
        public static int buttonSave = 0x7f080042;
        public static int editCustomPath = 0x7f080050;
        public static int editTenantSlug = 0x7f080051;
        public static int overlayReconnecting = 0x7f080072;
        public static int radioCustom = 0x7f080077;
        public static int radioDisplayType = 0x7f080078;
        public static int radioLabTv = 0x7f080079;
        public static int radioPharmacyTv = 0x7f08007a;
        public static int radioTv = 0x7f08007b;
        public static int textError = 0x7f0800aa;
        public static int webView = 0x7f0800bc;
        private id() {}
    }

    public static final class layout {
        public static int activity_setup = 0x7f0b001c;
        public static int activity_tv_display = 0x7f0b001d;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;
        public static int setup_button_save = 0x7f0c0025;
        public static int setup_display_custom = 0x7f0c0026;
        public static int setup_display_general = 0x7f0c0027;
        public static int setup_display_lab = 0x7f0c0028;
        public static int setup_display_pharmacy = 0x7f0c0029;
        public static int setup_error_invalid_path = 0x7f0c002a;
        public static int setup_error_invalid_slug = 0x7f0c002b;
        public static int setup_hint_custom_path = 0x7f0c002c;
        public static int setup_hint_example = 0x7f0c002d;
        public static int setup_hint_slug = 0x7f0c002e;
        public static int setup_label_display_type = 0x7f0c002f;
        public static int setup_label_slug = 0x7f0c0030;
        public static int setup_saved_toast = 0x7f0c0031;
        public static int setup_subtitle = 0x7f0c0032;
        public static int tv_reconnecting = 0x7f0c0034;
        private string() {}
    }

    public static final class style {
        public static int Theme_KlinikTv = 0x7f0d010a;
        public static int Theme_KlinikTv_Fullscreen = 0x7f0d010b;
        private style() {}
    }

    private R() {}
}
