/*
 * Holds one grouped result payload, tagged with a page index, a result type and a light value, and
 * converts it to and from JSON. The string overload of fromJson parses the text and hands the
 * object to the JSONObject overload. toJson writes the same four keys back out.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

public class DocumentReaderJsonResultGroup {
    public int pageIdx;
    public int resultType;
    public int lightType;
    public @Nullable String jsonResult;

    public static @Nullable
    DocumentReaderJsonResultGroup fromJson(String json) {
        // A null or empty string returns null without logging; a parse failure is logged and also
        // returns null.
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
    DocumentReaderJsonResultGroup fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                DocumentReaderJsonResultGroup group = new DocumentReaderJsonResultGroup();
                // optInt returns 0 for a missing key or a non-numeric value, so absent tags read
                // as 0.
                group.resultType = jsonObject.optInt("result_type");
                group.lightType = jsonObject.optInt("light");
                group.pageIdx = jsonObject.optInt("page_idx");
                // If there is no "json_result" key, the whole incoming object is kept as the
                // payload text, so a bare result object still becomes a group.
                if (jsonObject.has("json_result")) {
                    group.jsonResult = jsonObject.optString("json_result");
                }
                else {
                    group.jsonResult = jsonObject.toString();
                }
                return group;
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
        return null;
    }

    public @Nullable
    String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("result_type", resultType);
            obj.put("light", lightType);
            obj.put("page_idx", pageIdx);
            // org.json's put with a null value drops the key. A null payload therefore produces
            // output without "json_result", and fromJson then stores that whole wrapper as the
            // payload.
            obj.put("json_result", jsonResult);
            return obj.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }
}
