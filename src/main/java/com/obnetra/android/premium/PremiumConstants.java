/*
 * String names for the places from which a premium or upgrade flow can be reached. ENTRY_POINT is
 * the key, and each EP_ constant is a possible value under it, written as a dotted path whose
 * first part names the area, such as vm, gallery, record or settings.
 */
package com.obnetra.android.premium;

public class PremiumConstants {

    public static final String	ENTRY_POINT = "entry_point";

    /**
     * The vm.from_vc values tell apart the reasons a video mail flow can start, for example a
     * timeout, a rejection or an offline user.
     */
    public static final String EP_VM_FROM_VC_TIMEOUT = "vm.from_vc.timeout";
    public static final String EP_VM_FROM_VC_REJECTED = "vm.from_vc.rejected";
    public static final String EP_VM_FROM_VC_TO_EXT_USER = "vm.from_vc.to_ext_user";
    public static final String EP_VM_FROM_VC_EXPLICIT = "vm.from_vc.explicit";
    public static final String EP_VM_FROM_VC_OFFLINE_USER = "vm.from_vc.offline_user";
    public static final String EP_VM_FROM_VC_FAILED = "vm.from_vc.failed";
    public static final String EP_VM_REPLY = "vm.reply";
    public static final String EP_COMPOSE = "vm.compose";

    public static final String EP_SIGN_UP = "signup";

    /**
     * Gallery, home, record and settings values name a screen, and what follows the dot names the
     * trigger on it, such as a banner or going over a limit.
     */
    public static final String EP_GALLERY_UPLOAD_FROM_CAMERA = "gallery.upload_from_camera";
    public static final String EP_GALLERY_OVER_LIMIT = "gallery.over_limit";
    public static final String EP_GALLERY_BANNER = "gallery.banner";
    public static final String EP_HOME_BANNER = "home.banner";

    public static final String EP_RECORD_OVER_LIMIT = "record.over_limit";
    public static final String EP_RECORD_3D = "record.3d";

    public static final String EP_SETTINGS_HD = "settings.hd";
    public static final String EP_SETTINGS_ACCOUNT = "settings.account";
}
