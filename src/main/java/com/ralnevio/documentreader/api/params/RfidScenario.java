package com.ralnevio.documentreader.api.params;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the chip is opened: with the MRZ (pacePasswordType 1) or with a password such as the CAN
 * (pacePasswordType 2).
 */
public class RfidScenario {
    private String mrz;
    private String password;
    private int pacePasswordType = 1;

    public void setMrz(String mrz) {
        this.mrz = mrz;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPacePasswordType(int pacePasswordType) {
        this.pacePasswordType = pacePasswordType;
    }

    /**
     * Without an MRZ set, the MRZ (field 51) of the given results opens the chip.
     */
    public String toCoreJson(DocumentReaderResults results) {
        String accessMrz = mrz;
        if ((accessMrz == null || accessMrz.isEmpty()) && results != null) {
            accessMrz = results.getTextFieldValueByType(eVisualFieldType.FT_MRZ_STRINGS);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("mrz", accessMrz).put("password", password).put("pacePasswordType", pacePasswordType);
        } catch (JSONException e) {
            RegulaLog.d(e);
        }
        return json.toString();
    }
}
