/*
 * Maps an element's position to and from the core's JSON. The five points (four corners and the
 * centre) become nested x/y objects, the size and layout values are plain ints, and pageIndex is
 * stored as page_idx. fromJson leaves a point null when its key is absent, and toJson then omits
 * that key, so a missing corner stays null across a round trip.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a document, its MRZ or a barcode lies on the image: the corners and centre, the size,
 * the document format, the share of the frame it covers (objArea, %) and its tilt (objIntAngleDev,
 * degrees).
 */
public class ElementPosition {
    public Coordinate leftTop;
    public Coordinate rightTop;
    public Coordinate leftBottom;
    public Coordinate rightBottom;
    public Coordinate center;
    public int width;
    public int height;
    public int docFormat;
    public int objArea;
    public int objIntAngleDev;
    public int pageIndex;

    @Nullable
    public static ElementPosition fromJson(JSONObject json) {
        if (json == null) return null;
        ElementPosition res = new ElementPosition();
        // optJSONObject yields null for an absent key, and Coordinate.fromJson returns null for
        // it, so a missing point never throws.
        res.leftTop = Coordinate.fromJson(json.optJSONObject("leftTop"));
        res.rightTop = Coordinate.fromJson(json.optJSONObject("rightTop"));
        res.leftBottom = Coordinate.fromJson(json.optJSONObject("leftBottom"));
        res.rightBottom = Coordinate.fromJson(json.optJSONObject("rightBottom"));
        res.center = Coordinate.fromJson(json.optJSONObject("center"));
        // Absent integer keys read as 0.
        res.width = json.optInt("width");
        res.height = json.optInt("height");
        res.docFormat = json.optInt("docFormat");
        res.objArea = json.optInt("objArea");
        res.objIntAngleDev = json.optInt("objIntAngleDev");
        res.pageIndex = json.optInt("page_idx");
        return res;
    }

    @Nullable
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // Each point goes through Coordinate.toJson and is re-parsed into a nested object by
            // point.
            json.put("leftTop", point(leftTop)).put("rightTop", point(rightTop))
                    .put("leftBottom", point(leftBottom)).put("rightBottom", point(rightBottom))
                    .put("center", point(center));
            json.put("width", width).put("height", height).put("docFormat", docFormat)
                    .put("objArea", objArea).put("objIntAngleDev", objIntAngleDev).put("page_idx", pageIndex);
            return json.toString();
        } catch (Exception e) {
            // Any exception while building gives null for the whole position rather than a partial
            // string.
            RegulaLog.d(e);
            return null;
        }
    }

    // a missing corner leaves its key out
    private static JSONObject point(Coordinate coordinate) throws JSONException {
        return coordinate == null ? null : new JSONObject(coordinate.toJson());
    }
}
