/*
 * Represents a chip application by its list of files, read through RfidJson.objects with
 * File::fromJson and written back under the same files key.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application of the chip and the files read from it.
 */
public class Application implements RfidJson.Item {
    public List<File> files = new ArrayList<>();

    /**
     * Package-private, so only this package builds it from JSON.
     */
    static Application fromJson(JSONObject json) {
        Application res = new Application();
        res.files = RfidJson.objects(json, "files", File::fromJson);
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("files", RfidJson.array(files));
    }
}
