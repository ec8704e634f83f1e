package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * This class describes the area of text field on document image
 */
public class DocReaderFieldRect {

    /**
     * Left X coordinate of field on the document image
     */
    public int left;
    /**
     * Top Y coordinate of field on the document image
     */
    public int top;
    /**
     * Right X coordinate of field on the document image
     */
    public int right;
    /**
     * Bottom Y coordinate of field on the document image
     */
    public int bottom;

    /**
     * All edges start at 0.
     */
    public DocReaderFieldRect() {
    }

    public DocReaderFieldRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Calculates field width
     */
    public int getWidth() {
        // abs makes the result independent of edge order: left 10 and right 4 give 6, as do left 4
        // and right 10.
        return Math.abs(left - right);
    }

    /**
     * Calculates field height
     */
    public int getHeight() {
        // Works the same way as width: top 30 and bottom 50 give 20, in either order.
        return Math.abs(top - bottom);
    }

    /**
     * Creates a class instance from JSON string as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocReaderFieldRect fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            // Malformed text is logged and yields null rather than throwing.
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Creates a class instance from JSONObject as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocReaderFieldRect fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        try {
            DocReaderFieldRect res = new DocReaderFieldRect();
            // Absent keys read as 0, so an empty object yields a zero rect rather than null.
            res.bottom = obj.optInt("bottom");
            res.top = obj.optInt("top");
            res.left = obj.optInt("left");
            res.right = obj.optInt("right");
            return res;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Converts a class instance into a JSON
     */
    @Nullable
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("bottom", this.bottom);
            obj.put("top", this.top);
            obj.put("left", this.left);
            obj.put("right", this.right);
            return obj.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
