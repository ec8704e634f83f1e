package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Language identifiers of text fields; 0 is the Latin script of the MRZ and of most documents.
 */
public final class LCID {
    public static final int LATIN = 0;
    public static final int ARABIC = 1025;
    public static final int GERMAN = 1031;
    public static final int ENGLISH = 1033;
    public static final int FRENCH = 1036;
    public static final int RUSSIAN = 1049;

    /**
     * Localized language name; the number itself for an unknown identifier.
     */
    public static String getTranslation(Context context, int value) {
        switch (value) {
            case LATIN: return context.getString(R.string.LCID_LATIN);
            case ARABIC: return context.getString(R.string.LCID_ARABIC);
            case GERMAN: return context.getString(R.string.LCID_GERMAN);
            case ENGLISH: return context.getString(R.string.LCID_ENGLISH);
            case FRENCH: return context.getString(R.string.LCID_FRENCH);
            case RUSSIAN: return context.getString(R.string.LCID_RUSSIAN);
            default: return String.valueOf(value);
        }
    }
}
