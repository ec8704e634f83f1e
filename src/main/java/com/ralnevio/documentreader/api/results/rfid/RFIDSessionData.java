/*
 * Builds the session tree from JSON and turns it back into JSON. fromJson fills the three lists
 * through RfidJson.objects, using each element type's fromJson, and reads the status object only
 * when it is present. toJson writes the lists through RfidJson.array, which calls each element's
 * toJsonObject, and adds the status object only when one is set.
 */
package com.ralnevio.documentreader.api.results.rfid;

import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What a chip reading found: access controls, applications with their files, security objects and
 * the summary status (kept under "RFID_Session_Data_Status").
 */
public class RFIDSessionData {
    public List<AccessControlProcedureType> accessControls = new ArrayList<>();
    public List<Application> applications = new ArrayList<>();
    public List<SecurityObject> securityObjects = new ArrayList<>();
    @Nullable
    public RFIDSessionDataStatus sessionDataStatus;

    @Nullable
    public static RFIDSessionData fromJson(JSONObject json) {
        // A null input gives null, not an empty session.
        if (json == null) return null;
        RFIDSessionData res = new RFIDSessionData();
        res.accessControls = RfidJson.objects(json, "accessControls", AccessControlProcedureType::fromJson);
        res.applications = RfidJson.objects(json, "applications", Application::fromJson);
        res.securityObjects = RfidJson.objects(json, "securityObjects", SecurityObject::fromJson);
        JSONObject status = json.optJSONObject("RFID_Session_Data_Status");
        // Without the status key, sessionDataStatus stays null and toJson then leaves the key out,
        // so its absence survives a round trip. A status object that lacks overallStatus reads as
        // 2.
        if (status != null) {
            res.sessionDataStatus = new RFIDSessionDataStatus();
            res.sessionDataStatus.overallStatus = status.optInt("overallStatus", 2);
        }
        return res;
    }

    @Nullable
    public String toJson() {
        try {
            JSONObject json = new JSONObject().put("accessControls", RfidJson.array(accessControls))
                    .put("applications", RfidJson.array(applications))
                    .put("securityObjects", RfidJson.array(securityObjects));
            if (sessionDataStatus != null) {
                json.put("RFID_Session_Data_Status", new JSONObject().put("overallStatus", sessionDataStatus.overallStatus));
            }
            return json.toString();
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
