/*
 * Holds the list of graphic fields of a result and moves it to and from JSON through a
 * pArrayFields array. Before DocumentReaderGraphicField.fromJson parses each item, fromJson fills
 * in the item's missing sourceType and page_idx from the outer object. toJson writes each field's
 * JSON back into the array, and that JSON carries those values itself. Unlike the barcode result,
 * a missing array or a non-object element is skipped, so a non-null object always yields a result.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains array of {@link DocumentReaderGraphicField} fields
 */
public class DocumentReaderGraphicResult {

    /**
     * This field contains an array of document's graphic fields represented with {@link DocumentReaderGraphicField}
     */
    @NonNull
    public List<DocumentReaderGraphicField> fields = new ArrayList<>();

    /**
     * Creates a class instance from JSON string as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderGraphicResult fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            final JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Creates a class instance from JSONObject as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderGraphicResult fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        final DocumentReaderGraphicResult res = new DocumentReaderGraphicResult();
        final List<DocumentReaderGraphicField> results = new ArrayList<>();

        final JSONArray arrayFields = obj.optJSONArray("pArrayFields");

        if (arrayFields != null) {
            for (int i = 0; i < arrayFields.length(); i++) {
                JSONObject graphicObj = arrayFields.optJSONObject(i);

                if (graphicObj != null) {
                    try {
                        // Only absent keys are filled, so an item's own value wins. With an outer
                        // sourceType of 103 and none on the item, the field gets 103 and keeps its
                        // image rect instead of FieldRect. A missing outer key gives 0.
                        if (!graphicObj.has("sourceType"))
                            graphicObj.put("sourceType", obj.optInt("sourceType"));
                        if (!graphicObj.has("page_idx"))
                            graphicObj.put("page_idx", obj.optInt("page_idx"));
                    } catch (JSONException jsonException) {
                        // A failed put is only logged, and the item is still parsed.
                        RegulaLog.e(jsonException);
                    }
                    DocumentReaderGraphicField graphicField = DocumentReaderGraphicField.fromJson(graphicObj);

                    if (graphicField != null)
                        results.add(graphicField);

                }
            }
        }
        res.fields = results;
        return res;

    }

    /**
     * Returns class instance as JSON object string
     */
    @Nullable
    public String toJson() {
        try {
            if (this.fields == null)
                return null;

            JSONArray arrayFields = new JSONArray();
            for (DocumentReaderGraphicField field : this.fields) {

                if (field == null)
                    continue;

                // Runs the inherited toJson, which serialises through the graphic field's own
                // toJsonObject.
                String json = field.toJson();

                if (json != null)
                    arrayFields.put(new JSONObject(json));
            }

            JSONObject exportObject = new JSONObject();
            exportObject.put("pArrayFields", arrayFields);

            return exportObject.toString();
        } catch (JSONException e) {
            RegulaLog.e(e);
            return null;
        }
    }

}
