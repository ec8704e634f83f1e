/*
 * Holds a result's text fields with a folded status and converts them to and from JSON under the
 * keys status and fields, delegating each field to DocumentReaderTextField. sortByFieldType
 * reorders this same list in place, so sorting before toJson changes the written order.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The text fields of a result and their folded status.
 */
public class DocumentReaderTextResult {
    @NonNull
    public List<DocumentReaderTextField> fields = new ArrayList<>();
    public int status = 2;

    @Nullable
    public static DocumentReaderTextResult fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderTextResult res = new DocumentReaderTextResult();
        // An absent status reads as 2, and a missing fields array leaves the list empty.
        res.status = json.optInt("status", 2);
        JSONArray fields = json.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            DocumentReaderTextField field = DocumentReaderTextField.fromJson(fields.optJSONObject(i));
            // Entries that DocumentReaderTextField.fromJson turns into null are dropped, so the
            // list can be shorter than the array.
            if (field != null) res.fields.add(field);
        }
        return res;
    }

    /**
     * Orders the fields by field type, ascending unless descending is set; equal types keep their
     * order.
     */
    public void sortByFieldType(final boolean descending) {
        Collections.sort(fields, new Comparator<DocumentReaderTextField>() {
            @Override
            public int compare(DocumentReaderTextField a, DocumentReaderTextField b) {
                // Collections.sort is stable and Integer.compare cannot overflow; e.g. types 9, 2,
                // 9 become 2, 9, 9 ascending or 9, 9, 2 descending.
                return descending ? Integer.compare(b.fieldType, a.fieldType) : Integer.compare(a.fieldType, b.fieldType);
            }
        });
    }

    @Nullable
    public String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (DocumentReaderTextField field : fields) {
                String json = field.toJson();
                // Each field's string is parsed back into an object so it nests in the array. A
                // field whose toJson returns null is left out, and any exception makes the whole
                // result null.
                if (json != null) array.put(new JSONObject(json));
            }
            return new JSONObject().put("status", status).put("fields", array).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
