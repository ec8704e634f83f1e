/*
 * Stores an integer point and converts it to and from JSON with the keys x and y. The String
 * parser delegates to the JSONObject parser and turns any exception, such as text that fails to
 * parse, into a logged null.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

/**
 * A point on the image, in pixels.
 */
public class Coordinate {
    public int x;
    public int y;

    public Coordinate() {
    }

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Nullable
    public static Coordinate fromJson(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    @Nullable
    public static Coordinate fromJson(@Nullable JSONObject obj) {
        // Absent keys read as 0, so {} gives the point (0, 0).
        return obj == null ? null : new Coordinate(obj.optInt("x"), obj.optInt("y"));
    }

    @Nullable
    public String toJson() {
        try {
            return new JSONObject().put("x", x).put("y", y).toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
