/*
 * Parses one scenario description from a JSON string into public fields: texts, flags and frame
 * size ratios. There is no serializer. Any parse failure is logged and gives null, so callers must
 * check the result.
 */
package com.ralnevio.documentreader.api.results;

import androidx.annotation.FloatRange;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess"})
public class DocumentReaderScenarioFull {
    public String description;
    public int multiPageOff;
    public String name;
    public int frameOrientation;
    public String caption;
    public @FloatRange(from=0) double frameKWHLandscape;
    public @FloatRange(from=0) double frameKWHPortrait;
    public boolean uvTorch;
    public boolean faceExt;
    public boolean seriesProcessMode;
    public @FloatRange(from=0) double frameKWHDoublePageSpreadLandscape;
    public @FloatRange(from=0) double frameKWHDoublePageSpreadPortrait;
    public boolean manualCrop;

    public static DocumentReaderScenarioFull fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            DocumentReaderScenarioFull scenario = new DocumentReaderScenarioFull();

            // The "desc" key fills description. optString returns an empty string for a missing
            // key, never null.
            scenario.description = obj.optString("desc");
            scenario.multiPageOff = obj.optInt("multiPageOff");
            scenario.name = obj.optString("name");
            scenario.caption = obj.optString("caption");
            scenario.frameOrientation = obj.optInt("frameOrientation");
            // optDouble returns NaN for a missing or non-numeric key, so each frame ratio can be
            // NaN despite its range annotation.
            scenario.frameKWHLandscape = obj.optDouble("frameKWHLandscape");
            scenario.frameKWHPortrait = obj.optDouble("frameKWHPortrait");
            // UVTorch, seriesProcessMode and manualCrop are read as JSON booleans and default to
            // false.
            scenario.uvTorch = obj.optBoolean("UVTorch");
            // faceExt is sent as a number: only 1 maps to true, while 0, a missing key or any
            // other number maps to false.
            scenario.faceExt = obj.optInt("faceExt", 0) == 1;
            scenario.seriesProcessMode = obj.optBoolean("seriesProcessMode");
            scenario.frameKWHDoublePageSpreadLandscape = obj.optDouble("frameKWHDoublePageSpreadLandscape");
            scenario.frameKWHDoublePageSpreadPortrait = obj.optDouble("frameKWHDoublePageSpreadPortrait");
            scenario.manualCrop = obj.optBoolean("manualCrop");

            return scenario;
        }
        catch (Exception e) {
            RegulaLog.d(e);
        }

        return null;
    }
}
