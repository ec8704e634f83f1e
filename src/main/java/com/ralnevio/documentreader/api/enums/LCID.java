package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Language identifiers of text fields; 0 is the Latin script of the MRZ and of most documents.
 */
public final class LCID {
    public static final int LATIN = 0;

    /**
     * Localized language name; the number itself for an unknown identifier.
     */
    public static String getTranslation(Context context, int value) {
        return value == LATIN ? context.getString(R.string.LCID_LATIN) : String.valueOf(value);
    }
}
