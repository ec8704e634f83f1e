package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Results of a chip reading.
 */
public final class eRFID_NotificationAndErrorCodes {
    public static final int RFID_ERROR_NO_ERROR = 0x00000001;
    public static final int RFID_ERROR_FAILED = 0xFFFFFFFF;

    /**
     * Localized description of the code; the code in hexadecimal when it is unknown.
     */
    public static String getTranslation(Context context, int value) {
        switch (value) {
            case RFID_ERROR_NO_ERROR: return context.getString(R.string.RFID_ERROR_NO_ERROR);
            case RFID_ERROR_FAILED: return context.getString(R.string.RFID_ERROR_FAILED);
            default: return "0x" + Integer.toHexString(value);
        }
    }
}
