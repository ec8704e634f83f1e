package com.ralnevio.documentreader.api.enums;

import android.content.Context;

import com.ralnevio.documentreader.api.R;

/**
 * Types of graphic fields.
 */
public final class eGraphicFieldType {
    public static final int GF_PORTRAIT = 201;
    public static final int GF_DOCUMENT_IMAGE = 207;

    /**
     * Localized name of the graphic field type; the number itself for an unknown type.
     */
    public static String getTranslation(Context context, int value) {
        switch (value) {
            case GF_PORTRAIT: return context.getString(R.string.GF_PORTRAIT);
            case GF_DOCUMENT_IMAGE: return context.getString(R.string.GF_DOCUMENT_IMAGE);
            default: return String.valueOf(value);
        }
    }
}
