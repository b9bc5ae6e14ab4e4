package io.github.qualebex.hidecomments.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int dot_status = 2131165318;
        public static final int ic_arrow_back = 2131165319;
        public static final int ic_chevron_right = 2131165327;
        public static final int ic_launcher = 2131165331;

        private drawable() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int activity_settings = 2131427357;
        public static final int item_app = 2131427376;
        public static final int view_divider_inset = 2131427438;

        private layout() {}
    }

    public static final class id {
        public static final int app_allow = 2131230794;
        public static final int app_list = 2131230795;
        public static final int app_name = 2131230796;
        public static final int app_switch = 2131230797;
        public static final int framework_text = 2131230899;
        public static final int more_settings = 2131230972;
        public static final int paths_text = 2131231039;
        public static final int paths_toggle = 2131231040;
        public static final int status_bar = 2131231111;
        public static final int status_dot = 2131231112;
        public static final int status_text = 2131231113;
        public static final int strength_aggressive = 2131231115;
        public static final int strength_balanced = 2131231116;
        public static final int strength_desc = 2131231117;
        public static final int strength_gentle = 2131231118;
        public static final int strength_group = 2131231119;
        public static final int switch_dump = 2131231123;
        public static final int switch_entry = 2131231124;
        public static final int switch_master = 2131231125;
        public static final int switch_navigation = 2131231126;
        public static final int switch_panel = 2131231127;
        public static final int switch_verbose = 2131231128;
        public static final int toolbar = 2131231164;

        private id() {}
    }

    public static final class string {
        public static final int app_allow = 2131623964;
        public static final int app_name = 2131623965;
        public static final int app_restore = 2131623966;
        public static final int more_settings = 2131624031;
        public static final int more_settings_desc = 2131624032;
        public static final int paths_hide = 2131624100;
        public static final int paths_show = 2131624101;
        public static final int save_failed = 2131624102;
        public static final int section_advanced = 2131624107;
        public static final int section_apps = 2131624108;
        public static final int section_framework = 2131624109;
        public static final int section_paths = 2131624110;
        public static final int section_strength = 2131624111;
        public static final int section_what = 2131624112;
        public static final int status_not_connected = 2131624116;
        public static final int status_ok = 2131624117;
        public static final int strength_aggressive = 2131624118;
        public static final int strength_balanced = 2131624119;
        public static final int strength_gentle = 2131624120;
        public static final int switch_dump = 2131624121;
        public static final int switch_entry = 2131624122;
        public static final int switch_master = 2131624123;
        public static final int switch_master_desc = 2131624124;
        public static final int switch_navigation = 2131624125;
        public static final int switch_panel = 2131624126;
        public static final int switch_verbose = 2131624127;
        public static final int xposed_description = 2131624128;

        private string() {}
    }

    public static final class style {
        public static final int GroupCard = 2131689762;
        public static final int SectionTitle = 2131689814;
        public static final int Theme_HideComments = 2131690025;

        private style() {}
    }

    public static final class color {
        public static final int miui_bg_dark = 2131034806;
        public static final int miui_bg_light = 2131034807;
        public static final int miui_blue = 2131034808;
        public static final int miui_blue_dark = 2131034809;
        public static final int miui_blue_light = 2131034810;
        public static final int miui_on_surface_dark = 2131034811;
        public static final int miui_on_surface_light = 2131034812;
        public static final int miui_on_surface_variant_dark = 2131034813;
        public static final int miui_on_surface_variant_light = 2131034814;
        public static final int miui_outline_dark = 2131034815;
        public static final int miui_outline_light = 2131034816;
        public static final int miui_surface_dark = 2131034817;
        public static final int miui_surface_light = 2131034818;

        private color() {}
    }
}
