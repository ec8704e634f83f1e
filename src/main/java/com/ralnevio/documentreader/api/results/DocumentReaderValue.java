/*
 * Holds one source's reading of a text field and maps it to and from the core's JSON. In that
 * JSON, pageIndex is page_idx, probability is symbolProbability, and the comparison map is an
 * object keyed by source type written as text. fromJson and toJson use the same keys, so a parsed
 * value can be written back.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One value of a text field as one source (3 MRZ, 17 visual, 18 barcode, 102 RFID) read it, with
 * its validity, the lowest symbol probability and its comparison with the other sources
 * (source type to status).
 */
public class DocumentReaderValue {
    public int sourceType;
    public int pageIndex;
    @Nullable
    public String value;
    @Nullable
    public String originalValue;
    public int validity;
    public int probability;
    @Nullable
    public DocReaderFieldRect boundRect;
    public Map<Integer, Integer> comparison = new HashMap<>();

    @Nullable
    public static DocumentReaderValue fromJson(JSONObject json) {
        if (json == null) return null;
        DocumentReaderValue res = new DocumentReaderValue();
        res.sourceType = json.optInt("sourceType");
        res.pageIndex = json.optInt("page_idx");
        // optString never returns null, so after parsing value and originalValue are non-null,
        // with "" for an absent key.
        res.value = json.optString("value");
        res.originalValue = json.optString("originalValue");
        // An absent validity reads as 2, while the other absent ints read as 0.
        res.validity = json.optInt("validity", 2);
        res.probability = json.optInt("symbolProbability");
        res.boundRect = DocReaderFieldRect.fromJson(json.optJSONObject("boundRect"));
        JSONObject comparison = json.optJSONObject("comparison");
        if (comparison != null) {
            for (Iterator<String> keys = comparison.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each key is a source type in text form; e.g. {"3": 1} becomes 3 → 1, and a
                // non-numeric key throws NumberFormatException out of fromJson.
                res.comparison.put(Integer.valueOf(key), comparison.optInt(key));
            }
        }
        return res;
    }

    @Nullable
    public String toJson() {
        try {
            JSONObject json = new JSONObject().put("sourceType", sourceType).put("page_idx", pageIndex)
                    .put("value", value).put("originalValue", originalValue).put("validity", validity)
                    .put("symbolProbability", probability);
            // boundRect is re-parsed from its own string so that it nests as an object. A null
            // value or originalValue drops its key, because put removes null mappings.
            if (boundRect != null) json.put("boundRect", new JSONObject(boundRect.toJson()));
            JSONObject compare = new JSONObject();
            for (Map.Entry<Integer, Integer> entry : comparison.entrySet()) {
                // The Integer keys are written back as strings, mirroring fromJson.
                compare.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return json.put("comparison", compare).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
