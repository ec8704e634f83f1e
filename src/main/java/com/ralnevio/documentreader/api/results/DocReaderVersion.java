package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * This class contains the DocReader's API, Core and detection modes versions
 * with the latest installed database version data
 */
public class DocReaderVersion {

    /**
     * This field contains the API version
     */
    @Nullable
    public final String api;
    /**
     * This field contains the Core version
     */
    @Nullable
    public final String core;
    /**
     * This field describes the detection modes used in Core
     */
    @Nullable
    public final String coreMode;
    /**
     * This field contains the database version and documents statistics
     */
    @Nullable
    public final DocReaderDocumentsDatabase database;

    /**
     * Private, so instances come only from fromJson.
     */
    private DocReaderVersion(@Nullable String api, @Nullable String core, @Nullable String coreMode,
            @Nullable DocReaderDocumentsDatabase database) {
        this.api = api;
        this.core = core;
        this.coreMode = coreMode;
        this.database = database;
    }

    /**
     * Creates a class instance from JSON string.
     */
    @Nullable
    public static DocReaderVersion fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Creates a class instance from JSONObject.
     */
    @Nullable
    public static DocReaderVersion fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        // Missing keys give empty strings, not null.
        String coreMode = obj.optString("CoreMode");
        String core = obj.optString("CoreVersion");
        // The document list arrives as nested text and is passed on as a string.
        DocReaderDocumentsDatabase db = DocReaderDocumentsDatabase.fromJson(obj.optString("DocList"));

        // api is never read from the input. It is always the fixed literal passed here, whatever
        // the JSON holds.
        return new DocReaderVersion("5.2.2995", core, coreMode, db);
    }
}
