package com.ralnevio.documentreader.api.params;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.results.ElementPosition;
import com.ralnevio.documentreader.api.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processing options; getCoreJson() is what the core receives as "processParam".
 */
public class ProcessParam {
    /**
     * Name of the scenario to process with, "" when none is chosen; never null.
     */
    public String scenario = "";
    public String captureButtonScenario;
    public boolean multipageProcessing;
    public boolean doublePageSpread;
    public boolean uvTorchEnabled;
    public boolean manualCrop;
    public boolean logs;
    /**
     * Set by the manual crop screen: the document corners the core takes instead of finding them.
     */
    public ElementPosition documentPosition;
    public FaceMetaData[] faceMetaData;
    public String sessionLogFolder;
    public String dateFormat;

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario == null ? "" : scenario;
    }

    public boolean isManualCropAvailable() {
        return manualCrop;
    }

    public boolean isLogEnable() {
        return logs;
    }

    public String getCoreJson() {
        JSONObject json = rfidJson();
        try {
            json.put("scenario", scenario).put("multipageProcessing", multipageProcessing)
                    .put("doublePageSpread", doublePageSpread).put("uvTorchEnabled", uvTorchEnabled)
                    .put("manualCrop", manualCrop);
            if (documentPosition != null) {
                Common.safePutKeyValue(json, "documentPosition", documentPosition.toJson());
            }
        } catch (JSONException e) {
            RegulaLog.d(e);
        }
        return json.toString();
    }

    /**
     * The options that apply to chip reading.
     */
    public String getRfidCoreJson() {
        return rfidJson().toString();
    }

    private JSONObject rfidJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("logs", logs).put("dateFormat", dateFormat);
        } catch (JSONException e) {
            RegulaLog.d(e);
        }
        return json;
    }
}
