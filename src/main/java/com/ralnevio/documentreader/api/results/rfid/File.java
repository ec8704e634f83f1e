/*
 * Holds the field type codes and notification codes of one chip file as four integer lists.
 * fromJson fills them from the same-named keys through RfidJson.ints, and toJsonObject writes them
 * back under those keys, so a read followed by a write keeps each list in order.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file read from the chip: the field types of the text, original and graphic fields found in it,
 * and its notifications.
 */
public class File implements RfidJson.Item {
    public List<Integer> docFieldsGraphics = new ArrayList<>();
    public List<Integer> docFieldsOriginals = new ArrayList<>();
    public List<Integer> docFieldsText = new ArrayList<>();
    public List<Integer> notifications = new ArrayList<>();

    /**
     * A key that is missing or not an array yields an empty list, never null, so a file read here
     * always has four lists.
     */
    static File fromJson(JSONObject json) {
        File res = new File();
        res.docFieldsGraphics = RfidJson.ints(json, "docFieldsGraphics");
        res.docFieldsOriginals = RfidJson.ints(json, "docFieldsOriginals");
        res.docFieldsText = RfidJson.ints(json, "docFieldsText");
        res.notifications = RfidJson.ints(json, "notifications");
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("docFieldsGraphics", RfidJson.array(docFieldsGraphics))
                .put("docFieldsOriginals", RfidJson.array(docFieldsOriginals))
                .put("docFieldsText", RfidJson.array(docFieldsText))
                .put("notifications", RfidJson.array(notifications));
    }
}
