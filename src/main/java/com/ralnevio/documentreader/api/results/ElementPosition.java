package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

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

    private static final String[] CORNERS = {"leftTop", "rightTop", "leftBottom", "rightBottom", "center"};

    @Nullable
    public static ElementPosition fromJson(JSONObject json) {
        if (json == null) return null;
        ElementPosition res = new ElementPosition();
        Coordinate[] points = new Coordinate[CORNERS.length];
        for (int i = 0; i < CORNERS.length; i++) {
            JSONObject point = json.optJSONObject(CORNERS[i]);
            if (point != null) points[i] = new Coordinate(point.optInt("x"), point.optInt("y"));
        }
        res.leftTop = points[0];
        res.rightTop = points[1];
        res.leftBottom = points[2];
        res.rightBottom = points[3];
        res.center = points[4];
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
            Coordinate[] points = {leftTop, rightTop, leftBottom, rightBottom, center};
            for (int i = 0; i < CORNERS.length; i++) {
                if (points[i] != null) json.put(CORNERS[i], new JSONObject(points[i].toJson()));
            }
            json.put("width", width).put("height", height).put("docFormat", docFormat)
                    .put("objArea", objArea).put("objIntAngleDev", objIntAngleDev).put("page_idx", pageIndex);
            return json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
