package com.elnetro.vectonepassportscanner.model;

import org.json.JSONObject;

/** The MRZ reader's answer: the machine-readable zone and the fields read from it. */
public class ResultData {

    private final String mrz;
    private final Data data;

    public ResultData(JSONObject answer) {
        mrz = answer.optString("mrz");
        data = new Data(answer.optJSONObject("data"));
    }

    public Data getData() {
        return data;
    }

    public String getMrz() {
        return mrz;
    }
}
