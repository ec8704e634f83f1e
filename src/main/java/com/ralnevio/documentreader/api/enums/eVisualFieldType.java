/*
 * Defines int codes for text field types and turns a code into its localized name through Android
 * string resources. getTranslation is static and keeps no state. Each known code maps to its own
 * string resource, and any other number, negative ones included, comes back as its decimal text.
 */
package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Types of text fields.
 */
public final class eVisualFieldType {
    public static final int FT_DOCUMENT_NUMBER = 2;
    public static final int FT_DATE_OF_EXPIRY = 3;
    public static final int FT_DATE_OF_BIRTH = 5;
    public static final int FT_SURNAME = 8;
    public static final int FT_GIVEN_NAMES = 9;
    public static final int FT_DOCUMENT_FORMAT = 35;
    public static final int FT_MRZ_STRINGS = 51;
    public static final int FT_CARD_ACCESS_NUMBER = 159;

    /**
     * Localized name of the field type; the number itself for an unknown type.
     */
    public static String getTranslation(Context context, int value) {
        // Switch cases need compile-time constants, so the numbers above are inlined into callers;
        // e.g. 51 gives the FT_MRZ_STRINGS string and 4 gives "4".
        switch (value) {
            case FT_DOCUMENT_NUMBER: return context.getString(R.string.FT_DOCUMENT_NUMBER);
            case FT_DATE_OF_EXPIRY: return context.getString(R.string.FT_DATE_OF_EXPIRY);
            case FT_DATE_OF_BIRTH: return context.getString(R.string.FT_DATE_OF_BIRTH);
            case FT_SURNAME: return context.getString(R.string.FT_SURNAME);
            case FT_GIVEN_NAMES: return context.getString(R.string.FT_GIVEN_NAMES);
            case FT_DOCUMENT_FORMAT: return context.getString(R.string.FT_DOCUMENT_FORMAT);
            case FT_MRZ_STRINGS: return context.getString(R.string.FT_MRZ_STRINGS);
            case FT_CARD_ACCESS_NUMBER: return context.getString(R.string.FT_CARD_ACCESS_NUMBER);
            default: return String.valueOf(value);
        }
    }
}
