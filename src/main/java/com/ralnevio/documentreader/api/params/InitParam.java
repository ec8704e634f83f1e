/*
 * Wraps the root file path, fixed at construction, and serializes it as a JSON object with the
 * single key rootFilePath.
 */
package com.ralnevio.documentreader.api.params;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the core the folder that holds its database and resources.
 */
public class InitParam {
    private final String rootFilePath;

    public InitParam(String rootFilePath) {
        this.rootFilePath = rootFilePath;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // With a null path, put removes the mapping instead of writing it, so the result is
            // {}.
            json.put("rootFilePath", rootFilePath);
        } catch (JSONException e) {
            RegulaLog.d(e);
        }
        return json.toString();
    }
}
