/*
 * Holds shared-preference key names as constants so that every read and write of a saved value
 * uses the same string. Each value is the stored key itself.
 */
package com.elnetro.vectonepassportscanner.activity;

public class StringKeys {
    // shared preferences keys
    // saved values in Shared Prefernces
    public static final String LOGIN_STATUS = "islogin";
    public static final String ACT_ID = "userid";
    public static final String SELECTED_CAMERA_ID = "cameraId";
    public static final String SAVE_IMAGES = "saveImages";
    public static final String IMG_SAVING_PATH = "imgSavingPath";
    public static final String ELNETRO_LIVE_MRZ = "ElnetroLiveMrz";
    public static final String PORT_IN_NUMBER = "portinnumber";
    public static final String PORT_IN_ICCID = "portiniccid";
}
