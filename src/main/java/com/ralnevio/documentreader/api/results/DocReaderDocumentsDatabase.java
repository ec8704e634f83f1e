/*
 * Parses a JSON string describing the document database into a version and two counts.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * Version and contents of the core's document database.
 */
public class DocReaderDocumentsDatabase {
    public String version;
    public int countriesNumber;
    public int documentsNumber;

    @Nullable
    public static DocReaderDocumentsDatabase fromJson(String json) {
        // Null or empty input returns null without parsing, and malformed text returns null after
        // logging.
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject obj = new JSONObject(json);
            DocReaderDocumentsDatabase res = new DocReaderDocumentsDatabase();
            // Missing keys do not fail the parse: version becomes "" and the counts become 0.
            res.version = obj.optString("version");
            res.countriesNumber = obj.optInt("countriesNumber");
            res.documentsNumber = obj.optInt("documentsNumber");
            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
