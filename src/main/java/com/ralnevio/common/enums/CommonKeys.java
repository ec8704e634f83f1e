package com.ralnevio.common.enums;

/**
 * Keys that are used by internal SDK classes
 */
public class CommonKeys {
    /**
     * Lookups must use these string values, which differ from the constant names.
     */
    public static final String IS_CAMERA_AVAILABLE = "AnyCameraAvailable";
    public static final String IS_CAMERA_ALLOWED = "PermissionGranted";
    public static final String CAMERA_ID = "cameraID";
}
