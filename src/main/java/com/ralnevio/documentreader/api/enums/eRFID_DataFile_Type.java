package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Files of the passport application on the chip: COM, data groups 1 to 16 and the security
 * object.
 */
public final class eRFID_DataFile_Type {
    public static final int DFT_PASSPORT_COM = 100;
    public static final int DFT_PASSPORT_DG1 = 101;
    public static final int DFT_PASSPORT_DG16 = 116;
    public static final int DFT_PASSPORT_SOD = 117;

    /**
     * Localized file name; the number itself for an unknown file.
     */
    public static String getTranslation(Context context, int value) {
        if (value >= DFT_PASSPORT_DG1 && value <= DFT_PASSPORT_DG16) {
            return context.getString(R.string.DFT_PASSPORT_DG, value - DFT_PASSPORT_COM);
        }
        switch (value) {
            case DFT_PASSPORT_COM: return context.getString(R.string.DFT_PASSPORT_COM);
            case DFT_PASSPORT_SOD: return context.getString(R.string.DFT_PASSPORT_SOD);
            default: return String.valueOf(value);
        }
    }
}
