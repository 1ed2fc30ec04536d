package com.dream.eyemode;

public final class R {
    public static final class anim {
        public static final int dialog_push_in=0x7f050000;
        public static final int dialog_push_in2=0x7f050001;
        public static final int dialog_push_out=0x7f050002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int colorAccent=0x7f060002;
        public static final int colorPrimary=0x7f060000;
        public static final int colorPrimaryDark=0x7f060001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int calvatix_adv_cancel_btn=0x7f020001;
        public static final int calvatix_adv_dialog_bg=0x7f020002;
        public static final int calvatix_adv_dialog_cancel_btn=0x7f020003;
        public static final int calvatix_adv_dialog_cancel_focus_btn=0x7f020004;
        public static final int calvatix_adv_dialog_donwload_focus_btn=0x7f020005;
        public static final int calvatix_adv_dialog_download_btn=0x7f020006;
        public static final int calvatix_adv_download_btn=0x7f020007;
        public static final int calvatix_adv_progress_bar=0x7f020008;
        public static final int calvatix_adv_progress_bar_bg=0x7f020009;
        public static final int calvatix_adv_progress_bar_pg=0x7f02000a;
        public static final int calvatix_update_button_bg=0x7f02000b;
        public static final int calvatix_update_button_focus=0x7f02000c;
        public static final int calvatix_update_button_unfocus=0x7f02000d;
        public static final int calvatix_update_dialog_bg=0x7f02000e;
        public static final int calvatix_update_progress_bar=0x7f02000f;
        public static final int calvatix_update_progress_bar_bg=0x7f020010;
        public static final int calvatix_update_progress_bg=0x7f020011;
    }
    public static final class id {
        public static final int calvatix_adv_dialog_app_name=0x7f090003;
        public static final int calvatix_adv_dialog_cancel_btn=0x7f090007;
        public static final int calvatix_adv_dialog_content=0x7f090004;
        public static final int calvatix_adv_dialog_content_linear=0x7f090001;
        public static final int calvatix_adv_dialog_download_btn=0x7f090006;
        public static final int calvatix_adv_dialog_icon=0x7f090002;
        public static final int calvatix_adv_dialog_operation_linear=0x7f090005;
        public static final int calvatix_adv_dialog_progress_bar=0x7f09000b;
        public static final int calvatix_adv_dialog_progress_current=0x7f090009;
        public static final int calvatix_adv_dialog_progress_linear=0x7f090008;
        public static final int calvatix_adv_dialog_progress_total=0x7f09000a;
        public static final int calvatix_adv_dialog_title=0x7f090000;
    }
    public static final class layout {
        public static final int layout_plugin_adv_dialog=0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int channel_name=0x7f070001;
        public static final int calvatix_update_cancel_button_content_string=0x7f070004;
        public static final int calvatix_update_confirm_button_content_string=0x7f070003;
        public static final int calvatix_update_download_content_string=0x7f070005;
        public static final int calvatix_update_title_content_string=0x7f070002;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
        public static final int Theme_Transparent=0x7f080001;
        public static final int overlayAnim=0x7f080002;
        public static final int overlayAnim2=0x7f080003;
        public static final int theme_plugin_dlg=0x7f080004;
    }
}
