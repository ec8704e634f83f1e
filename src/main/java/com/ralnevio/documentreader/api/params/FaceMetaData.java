/*
 * Describes a detected face (an ID, a roll angle and a bounding box) and turns it into a
 * JSONObject in which bounds is nested as its own object with x, y, width and height.
 */
package com.ralnevio.documentreader.api.params;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A face found in a camera frame, handed to the core with the frame.
 */
public class FaceMetaData {
    public static class Bounds {
        public int x, y, width, height;
    }

    public int ID;
    public int rollAngle;
    public Bounds bounds = new Bounds();

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("ID", ID).put("rollAngle", rollAngle).put("bounds", new JSONObject()
                    .put("x", bounds.x).put("y", bounds.y).put("width", bounds.width).put("height", bounds.height));
        } catch (JSONException e) {
            // A failed put is only logged, so the caller still gets the object built so far.
            RegulaLog.d(e);
        }
        return json;
    }
}
