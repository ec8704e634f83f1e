package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * Version and contents of the core's document database.
 */
public class DocReaderDocumentsDatabase {
    public String databaseID;
    public String version;
    public String date;
    public int countriesNumber;
    public int documentsNumber;

    @Nullable
    public static DocReaderDocumentsDatabase fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject obj = new JSONObject(json);
            DocReaderDocumentsDatabase res = new DocReaderDocumentsDatabase();
            res.databaseID = obj.optString("databaseID");
            res.version = obj.optString("version");
            res.date = obj.optString("date");
            res.countriesNumber = obj.optInt("countriesNumber");
            res.documentsNumber = obj.optInt("documentsNumber");
            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
