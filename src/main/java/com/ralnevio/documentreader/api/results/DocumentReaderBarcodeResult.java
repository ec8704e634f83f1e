/*
 * Holds the list of barcode fields read from a document and moves it to and from JSON, where the
 * fields sit in a pArrayFields array. fromJson stamps the outer page_idx onto each array item and
 * then hands the item to DocumentReaderBarcodeField.fromJson. toJson puts each field's own JSON
 * back into the array. Both methods log failures and return null.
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
 * This class contains array of {@link DocumentReaderBarcodeField} fields
 */
public class DocumentReaderBarcodeResult {

    /**
     * This field contains an array of read barcodes represented with {@link DocumentReaderBarcodeField}
     */
    @NonNull
    public List<DocumentReaderBarcodeField> fields = new ArrayList<>();

    /**
     * Creates a class instance from JSON string as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderBarcodeResult fromJson(String json) {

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
     * Creates class instance from JSON object string as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderBarcodeResult fromJson(JSONObject obj) {

        if (obj == null) {
            return null;
        }

        try {
            DocumentReaderBarcodeResult res = new DocumentReaderBarcodeResult();
            final List<DocumentReaderBarcodeField> list = new ArrayList<>();

            // getJSONArray throws when pArrayFields is missing, so such input yields null instead
            // of an empty result. An element that is not an object also makes the whole parse
            // return null.
            JSONArray results = obj.getJSONArray("pArrayFields");

            for (int i = 0; i < results.length(); i++) {

                JSONObject item = results.getJSONObject(i);

                if (item != null) {
                    // The outer page index overrides any index the item carries: an outer page_idx
                    // of 2 over an item page_idx of 0 gives pageIndex 2. This also changes the
                    // caller's JSON items in place.
                    if (obj.has("page_idx"))
                        item.put("page_idx", obj.optInt("page_idx"));
                    DocumentReaderBarcodeField bcField = DocumentReaderBarcodeField.fromJson(item);

                    if (bcField != null)
                        list.add(bcField);
                }
            }
            res.fields = list;
            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Converts the barcode result into JSON string representation
     */
    @Nullable
    public String toJson() {
        try {
            if (this.fields == null)
                return null;

            JSONArray arrayFields = new JSONArray();

            for (DocumentReaderBarcodeField field : this.fields) {

                if (field == null)
                    continue;

                String json = field.toJson();

                // The field string is parsed again so the array holds nested objects, not quoted
                // strings.
                if (json != null)
                    arrayFields.put(new JSONObject(json));
            }

            JSONObject barcodeObject = new JSONObject();
            barcodeObject.put("pArrayFields", arrayFields);
            return barcodeObject.toString();
        } catch (JSONException e) {
            RegulaLog.e(e);
            return null;
        }
    }
}
