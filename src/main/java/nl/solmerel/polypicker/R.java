package nl.solmerel.polypicker;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
        public static final int matchHeightToWidth=0x7f010020;
        public static final int matchWidthToHeight=0x7f010021;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f08002a;
        public static final int activity_vertical_margin=0x7f08004b;
    }
    public static final class drawable {
        public static final int btn_bg=0x7f020039;
        public static final int gallery_photo_selected=0x7f02003e;
        public static final int ic_action_accept=0x7f020046;
        public static final int ic_action_cancel=0x7f020047;
        public static final int ic_action_overflow=0x7f020048;
        public static final int ic_launcher=0x7f020049;
        public static final int state_disabled=0x7f020057;
        public static final int state_highlight=0x7f020058;
        public static final int state_normal=0x7f020059;
    }
    public static final class id {
        public static final int action_btn_cancel=0x7f0c004e;
        public static final int action_btn_contianer=0x7f0c0049;
        public static final int action_btn_done=0x7f0c004f;
        public static final int button_bar=0x7f0c004d;
        public static final int camera=0x7f0c0057;
        public static final int gallery_grid=0x7f0c0058;
        public static final int pager=0x7f0c0048;
        public static final int preview_holder=0x7f0c0055;
        public static final int selected_photo=0x7f0c0060;
        public static final int selected_photos_container=0x7f0c004b;
        public static final int selected_photos_container_frame=0x7f0c004a;
        public static final int selected_photos_empty=0x7f0c004c;
        public static final int take_picture=0x7f0c0056;
        public static final int thumbnail_image=0x7f0c0059;
    }
    public static final class layout {
        public static final int activity_main_pp=0x7f030017;
        public static final int fragment_camera=0x7f030020;
        public static final int fragment_camera_cwac=0x7f030021;
        public static final int fragment_gallery=0x7f030022;
        public static final int grid_item_gallery_thumbnail=0x7f030023;
        public static final int list_item_selected_thumbnail=0x7f030026;
    }
    public static final class string {
        public static final int app_name=0x7f060023;
        public static final int cancel=0x7f060024;
        public static final int done=0x7f060028;
        public static final int gallery=0x7f06002c;
        public static final int progress_title=0x7f06003a;
        public static final int take_photo=0x7f060046;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0002;
        public static final int AppTheme=0x7f0a002b;
    }
    public static final class styleable {
        /** Attributes that can be used with a CustomView.
           @see #CustomView_matchHeightToWidth
           @see #CustomView_matchWidthToHeight
         */
        public static final int[] CustomView = {
            0x7f010020, 0x7f010021
        };
        /**
          <p>This symbol is the offset where the {@link nl.solmerel.polypicker:matchHeightToWidth}
          attribute's value can be found in the {@link #CustomView} array.
          @attr name nl.solmerel.polypicker:matchHeightToWidth
        */
        public static final int CustomView_matchHeightToWidth = 0;
        /**
          <p>This symbol is the offset where the {@link nl.solmerel.polypicker:matchWidthToHeight}
          attribute's value can be found in the {@link #CustomView} array.
          @attr name nl.solmerel.polypicker:matchWidthToHeight
        */
        public static final int CustomView_matchWidthToHeight = 1;
    };
    public static final class xml {
        public static final int cwac_camera_profile_htc_htc_mecha=0x7f050000;
        public static final int cwac_camera_profile_htc_m7=0x7f050001;
        public static final int cwac_camera_profile_motorola_xt910_rtanz=0x7f050002;
        public static final int cwac_camera_profile_samsung_corsicadd=0x7f050003;
        public static final int cwac_camera_profile_samsung_d2att=0x7f050004;
        public static final int cwac_camera_profile_samsung_d2spr=0x7f050005;
        public static final int cwac_camera_profile_samsung_d2tmo=0x7f050006;
        public static final int cwac_camera_profile_samsung_d2uc=0x7f050007;
        public static final int cwac_camera_profile_samsung_d2vzw=0x7f050008;
        public static final int cwac_camera_profile_samsung_gd1wifiue=0x7f050009;
        public static final int cwac_camera_profile_samsung_ja3gxx=0x7f05000a;
        public static final int cwac_camera_profile_samsung_jflteuc=0x7f05000b;
        public static final int cwac_camera_profile_samsung_kyleproxx=0x7f05000c;
        public static final int cwac_camera_profile_samsung_nevispxx=0x7f05000d;
        public static final int cwac_camera_profile_samsung_yakju=0x7f05000e;
    }
}
