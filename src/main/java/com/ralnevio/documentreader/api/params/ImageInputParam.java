/*
 * Holds the geometry and capture settings of an image and serializes them into a JSON string for
 * the core. The constructor sets only width, height and type. The other fields keep their Java
 * defaults, or 6 for lightType, unless the caller assigns them before calling toJson.
 */
package com.ralnevio.documentreader.api.params;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geometry and capture settings of an image handed to the core. type 254 is an ARGB_8888 bitmap,
 * any other value the camera frame format.
 */
public class ImageInputParam {
    public int width;
    public int height;
    public int type;
    public int rotation;
    public int sensorSensitivity;
    public int lightType = 6;
    public int resolutionType;
    public int frameLeft, frameRight, frameTop, frameBottom;
    public double frameDuration;
    public double exposureTime;
    public String cameraType;
    public boolean uvTorchEnabled;

    /**
     * Rotation, frame bounds and capture values must be assigned after construction, because no
     * other constructor sets them.
     */
    public ImageInputParam(int width, int height, int type) {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("width", width).put("height", height).put("type", type)
                    .put("rotation", rotation).put("sensorSensitivity", sensorSensitivity)
                    .put("lightType", lightType).put("resolutionType", resolutionType)
                    .put("frameLeft", frameLeft).put("frameRight", frameRight)
                    .put("frameTop", frameTop).put("frameBottom", frameBottom)
                    .put("frameDuration", frameDuration).put("exposureTime", exposureTime)
                    .put("uvTorchEnabled", uvTorchEnabled);
        } catch (JSONException e) {
            // A NaN or infinite frameDuration or exposureTime makes put throw, and the chain stops
            // there, so the logged result keeps only the keys put before the failing one.
            RegulaLog.d(e);
        }
        return json.toString();
    }
}
