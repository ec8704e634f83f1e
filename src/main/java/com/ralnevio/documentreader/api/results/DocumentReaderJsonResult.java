/*
 * Holds the recognition results as a list of result groups and converts them to and from JSON
 * under a results array. DocumentReaderJsonResultGroup does each group's own conversion. Parsing
 * and serialising both log any exception and return null.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains the full list of recognition results
 */
public class DocumentReaderJsonResult {

    @NonNull
    public List<DocumentReaderJsonResultGroup> results = new ArrayList<>();

    /**
     * Returns null for null, empty or unparsable text, even though it has no Nullable mark.
     */
    public static DocumentReaderJsonResult fromJson(String json) {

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

    @Nullable
    public static DocumentReaderJsonResult fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        try {
            DocumentReaderJsonResult res = new DocumentReaderJsonResult();
            final List<DocumentReaderJsonResultGroup> resultList = new ArrayList<>();
            JSONArray jsonResults = obj.optJSONArray("results");

            // Without a results array the method falls through to null rather than returning an
            // empty result. An element that is not an object throws, and that also ends in null.
            if (jsonResults != null) {
                for (int i = 0; i < jsonResults.length(); i++) {
                    JSONObject jsonResult = jsonResults.getJSONObject(i);
                    if (jsonResult != null) {
                        resultList.add(DocumentReaderJsonResultGroup.fromJson(jsonResult));
                    }
                }
                res.results = resultList;
                return res;
            }
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Returns class instance as JSON object string
     */
    @Nullable
    public String toJson() {

        // The list is public and can be set to null, in which case nothing is written.
        if (results == null) return null;
        try {
            JSONObject obj = new JSONObject();
            JSONArray list = new JSONArray();
            for (DocumentReaderJsonResultGroup group : results) {
                if (group == null) continue;
                String json = group.toJson();
                // Groups whose toJson gives null are left out, so the array can be shorter than
                // the list.
                if (json != null)
                    list.put(new JSONObject(json));
            }
            obj.put("results", list);
            return obj.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
