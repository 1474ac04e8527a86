package com.telsatia.zombieslivewallpaper;

public final class R {
    public static final class array {
        public static final int sprite_count=0x7f050000;
        public static final int sprite_count_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon_loading=0x7f020001;
        public static final int notif_icon_blue=0x7f020002;
        public static final int notif_icon_christmas=0x7f020003;
        public static final int notif_icon_default=0x7f020004;
        public static final int notif_icon_default_blue=0x7f020005;
        public static final int notif_icon_default_green=0x7f020006;
        public static final int notif_icon_default_indigo=0x7f020007;
        public static final int notif_icon_default_violet=0x7f020008;
        public static final int notif_icon_email=0x7f020009;
        public static final int notif_icon_green=0x7f02000a;
        public static final int notif_icon_halloween=0x7f02000b;
        public static final int notif_icon_new_year=0x7f02000c;
        public static final int notif_icon_pink=0x7f02000d;
        public static final int notif_icon_st_patrick=0x7f02000e;
        public static final int notif_icon_thanksgiving=0x7f02000f;
        public static final int notif_icon_valentine=0x7f020010;
        public static final int notif_icon_violet=0x7f020011;
        public static final int notif_icon_yellow=0x7f020012;
    }
    public static final class id {
        public static final int grp_progress=0x7f070000;
        public static final int gv_app_icons=0x7f070001;
        public static final int iv_main_image=0x7f070002;
        public static final int tv_description=0x7f070004;
        public static final int tv_title=0x7f070003;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int more_live_wallpapers=0x7f030001;
        public static final int more_live_wallpapers_gv_item=0x7f030002;
    }
    public static final class string {
        public static final int app_id=0x7f060003;
        public static final int app_name=0x7f060001;
        public static final int app_tag=0x7f060002;
        public static final int hello=0x7f060000;
        public static final int wallpaper_activity_message=0x7f060005;
        public static final int wallpaper_description=0x7f060004;
        public static final int wallpaper_settings=0x7f060006;
    }
    public static final class xml {
        public static final int wallpaper=0x7f040000;
        public static final int wallpaper_settings=0x7f040001;
    }
}
