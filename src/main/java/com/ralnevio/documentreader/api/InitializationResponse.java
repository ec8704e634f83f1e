/*
 * Holds the core's initialization result: the license message, logo flag, status and RFID
 * availability. These keep their defaults of "Not checked" and false until fromJson fills them.
 */
package com.ralnevio.documentreader.api;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import org.json.JSONObject;

class InitializationResponse{
    private String mMessage;
    private boolean mShowLogo, mStatus, mRfidAvaliable;

    public InitializationResponse(){
        mShowLogo = false;
        mStatus = false;
        mMessage = "Not checked";
    }

    void fromJson(JSONObject jsonObject){
        // A null object leaves every field unchanged.
        if (jsonObject == null) return;

        try {
            // getJSONObject throws when "license" or "initialized" is missing, and the catch only
            // logs it. Fields set before the throw keep their new values, so a missing
            // "initialized" still updates the license fields but leaves the RFID flag as it was.
            JSONObject licenseObject = jsonObject.getJSONObject("license");
            mMessage = licenseObject.optString("message", "Not checked");
            mShowLogo = licenseObject.optBoolean("showLogo", false);
            mStatus = licenseObject.optBoolean("status", false);

            JSONObject initObject = jsonObject.getJSONObject("initialized");
            mRfidAvaliable = initObject.optBoolean("rfid", false);
        }
        catch (Exception e){
            RegulaLog.d(e);
        }

    }

    public boolean isStatus() {
        return mStatus;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }

    public boolean isShowLogo() {
        return mShowLogo;
    }

    public boolean isRfidAvailable(){
        return mRfidAvaliable;
    }
}
