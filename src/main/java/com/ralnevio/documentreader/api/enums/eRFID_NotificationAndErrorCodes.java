package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Results of a chip reading.
 */
public final class eRFID_NotificationAndErrorCodes {
    public static final int RFID_ERROR_NO_ERROR = 0x00000001;
    public static final int RFID_ERROR_FAILED = 0xFFFFFFFF;
    public static final int RFID_ERROR_NO_CHIP_DETECTED = 0x80010001;
    public static final int RFID_ERROR_NOT_AVAILABLE = 0x80010002;
    public static final int RFID_ERROR_SESSION_ABORTED = 0x80010003;

    /**
     * Localized description of the code; the code in hexadecimal when it is unknown.
     */
    public static String getTranslation(Context context, int value) {
        switch (value) {
            case RFID_ERROR_NO_ERROR: return context.getString(R.string.RFID_ERROR_NO_ERROR);
            case RFID_ERROR_FAILED: return context.getString(R.string.RFID_ERROR_FAILED);
            case RFID_ERROR_NO_CHIP_DETECTED: return context.getString(R.string.RFID_ERROR_NO_CHIP_DETECTED);
            case RFID_ERROR_NOT_AVAILABLE: return context.getString(R.string.RFID_ERROR_NOT_AVAILABLE);
            case RFID_ERROR_SESSION_ABORTED: return context.getString(R.string.RFID_ERROR_SESSION_ABORTED);
            default: return "0x" + Integer.toHexString(value);
        }
    }
}
