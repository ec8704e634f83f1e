/*
 * Represents one recognized text field: its type, locale id, status and a list of candidate
 * values, each from a different source. The field is built from JSON and written back in the same
 * shape. value() chooses one candidate by source priority. The name getters map the numeric type
 * and lcid to display text through translation helpers that need a Context.
 */
package com.ralnevio.documentreader.api.results;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.LCID;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach"})
public class DocumentReaderTextField {
    public int fieldType = 0;
    public int lcid = 0;
    public @NonNull
    List<DocumentReaderValue> values = new ArrayList<>();
    public int status = 0;

    @Nullable
    public String getFieldName(@NonNull Context context) {
        return eVisualFieldType.getTranslation(context, fieldType);
    }

    public String getLcidName(@NonNull Context context) {
        return LCID.getTranslation(context, lcid);
    }

    // Source type 3 wins at once; otherwise 102 is preferred over 18, and 18 over 17
    public @Nullable DocumentReaderValue value() {
        // Only sources 3, 102, 18 and 17 are considered. An empty list or other sources alone give
        // null. For example, with sources [17, 18, 102] the chosen value moves 17, then 18, then
        // 102, and 102 is returned.
        DocumentReaderValue chosenValue = null;

        for(DocumentReaderValue value : values)
            if (value.sourceType == 3) {
                // The first source-3 value ends the loop, so it beats anything found before or
                // after it.
                return value;
            }
            else if(value.sourceType == 102) {
                // A later 102 replaces any earlier choice, including an earlier 102, so the last
                // 102 wins.
                chosenValue = value;
            }
            else if(value.sourceType == 18) {
                // 18 replaces nothing, 17 or an earlier 18, but never a 102. With [102, 18] the
                // result stays 102.
                if (chosenValue == null || chosenValue.sourceType != 102) {
                    chosenValue = value;
                }
            }
            else if(value.sourceType == 17) {
                // && binds tighter than ||, so 17 is taken only when nothing is chosen yet or the
                // current choice is another 17.
                if (chosenValue == null
                        || chosenValue.sourceType != 102
                        && chosenValue.sourceType != 18) {
                    chosenValue = value;
                }
            }

        return chosenValue;
    }

    public static @Nullable
    DocumentReaderTextField fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    public static @Nullable
    DocumentReaderTextField fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            DocumentReaderTextField field = new DocumentReaderTextField();
            field.fieldType = jsonObject.optInt("fieldType");
            // fieldType, lcid and status all fall back to 0 when missing.
            field.lcid = jsonObject.optInt("lcid", 0);
            field.status = jsonObject.optInt("status", 0);

            JSONArray values = jsonObject.optJSONArray("values");
            if (values != null) {
                for (int idx = 0; idx < values.length(); idx++) {
                    // Array entries that are not objects, and values whose parse returns null, are
                    // skipped. The values list can therefore be shorter than the JSON array.
                    JSONObject valueJson = values.optJSONObject(idx);
                    if (valueJson != null) {
                        DocumentReaderValue value = DocumentReaderValue.fromJson(valueJson);
                        if (value != null) {
                            field.values.add(value);
                        }
                    }
                }
            }
            return field;
        }
        return null;
    }

    public @Nullable String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("fieldType", fieldType);
            obj.put("lcid", lcid);
            obj.put("status", status);

            if (this.values != null) {
                JSONArray array = new JSONArray();
                for (DocumentReaderValue value : this.values) {
                    if (value == null) {
                        continue;
                    }
                    String s = value.toJson();
                    if (s != null) {
                        // Each value's JSON string is parsed again so it is nested as an object
                        // rather than as a quoted string.
                        array.put(new JSONObject(s));
                    }
                }
                obj.put("values", array);
            }

            return obj.toString();
        } catch (Exception e) {
            // A failure anywhere, including in one value, is logged and yields null for the whole
            // field.
            RegulaLog.d(e);
        }
        return null;
    }
}
