/*
 * Holds one barcode's decoded text, its type and its corner points, and converts them to and from
 * a JSON string with the keys data, type and corners. toJson nests each corner's own JSON as an
 * object in the corners array, and fromJson rebuilds each entry through Coordinate.fromJson. Both
 * methods log any exception and return null.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class BarcodeData{

    @Nullable
    public String data;
    @Nullable
    public String type;
    /**
     * Starts as four empty slots, so a fresh instance serialises to an empty corners array,
     * because toJson skips null entries.
     */
    @Nullable
    public Coordinate[] corners = new Coordinate[4];

    /**
     * Converts a class instance into a JSON
     */
    @Nullable
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject drops a key that is put with a null value, so a null data or
            // type comes back from fromJson as an empty string.
            json.put("data", data);
            json.put("type", type);
            if(corners != null) {
                JSONArray corners = new JSONArray();
                for(Coordinate c : this.corners) {
                    if(c != null) {
                        String cornerJson = c.toJson();
                        if(cornerJson != null) {
                            corners.put(new JSONObject(cornerJson));
                        }
                    }
                }
                json.put("corners", corners);
            }
            return json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return null;
    }

    /**
     * Creates a class instance from JSON string as given from {@link #toJson()} method.
     */
    @Nullable
    public static BarcodeData fromJson(String json) {

        if (json == null || json.isEmpty())
            return null;

        try {
            JSONObject obj = new JSONObject(json);
            BarcodeData res = new BarcodeData();
            res.data = obj.optString("data");
            res.type = obj.optString("type");
            JSONArray array = obj.optJSONArray("corners");
            if(array != null && array.length() > 0) {
                res.corners = new Coordinate[array.length()];
                for(int i = 0; i < array.length(); i++) {
                    res.corners[i] = Coordinate.fromJson(array.get(i).toString());
                }
            }
            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
