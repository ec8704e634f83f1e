package com.ralnevio.documentreader.api.results;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.eGraphicFieldType;

import org.json.JSONObject;

/**
 * This class contains the list of document's graphic representations.
 */
public class DocumentReaderGraphicField extends DocumentReaderImageContainer {

    /**
     * This field describes type of document field
     */
    public int fieldType;
    /**
     * This field contains page index from which DocumentReaderGraphicField was read
     */
    public int pageIndex;
    /**
     * This field describes type of source
     */
    public int sourceType;
    /**
     * This field describes light type used to get image
     */
    public int light = 0;

    /**
     * Returns string name of graphic field based on its field type
     *
     * @param context - Context required for getting localized field name
     */
    public String getFieldName(@NonNull Context context) {
        return eGraphicFieldType.getTranslation(context, fieldType);
    }

    /**
     * Returns class instance from JSON as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderGraphicField fromJson(String json) {
        if (json == null || json.isEmpty())
            return null;

        try {
            final JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Returns class instance from JSON as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderGraphicField fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            DocumentReaderGraphicField res = new DocumentReaderGraphicField();

            // These defaults apply only when the keys are absent.
            res.fieldType = json.optInt("FieldType", eGraphicFieldType.GF_PORTRAIT);
            // LightType is only a fallback; a parsed image's LightIndex replaces it below.
            res.light = json.optInt("LightType", 6);
            res.format = json.optString("format");

            if (json.has("image")) {
                // Data, format, rect and size come from the nested image object. The top-level
                // format read above is overwritten whenever the image parses.
                DocumentReaderImageContainer image = DocumentReaderImageContainer.fromJson(json.optJSONObject("image"));

                if (image != null) {
                    res.data = image.data;
                    res.format = image.format;
                    res.rect = image.rect;
                    res.width = image.width;
                    res.height = image.height;
                    res.light = json.optJSONObject("image").optInt("LightIndex", 6);

                }
            }
            res.sourceType = json.optInt("sourceType", 0);

            // source type 103 keeps the rect taken from the image
            if (res.sourceType != 103) {
                // A missing FieldRect yields null, replacing any rect taken from the image.
                res.rect = DocReaderFieldRect.fromJson(json.optJSONObject("FieldRect"));
            }
            res.pageIndex = json.optInt("page_idx");
            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Returns class instance as JSON object
     */
    @Override
    @Nullable
    JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("FieldType", fieldType);
            obj.put("LightType", light);
            obj.put("page_idx", pageIndex);
            obj.put("sourceType", sourceType);
            // The base serialiser supplies format, the Base64 image and FieldRect, all nested
            // under image; FieldRect is repeated on top, where fromJson reads it.
            JSONObject image = super.toJsonObject();
            if (image != null) {
                // LightIndex repeats LightType inside the image, so both read paths recover the
                // same light.
                image.put("LightIndex", light);
                obj.put("image", image);
                obj.put("FieldRect", image.opt("FieldRect"));
            }
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return obj;
    }
}
