package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One access control procedure of the chip (BAC, PACE, CA, TA, AA) and its notifications.
 */
public class AccessControlProcedureType implements RfidJson.Item {
    public List<Integer> notifications = new ArrayList<>();

    static AccessControlProcedureType fromJson(JSONObject json) {
        AccessControlProcedureType res = new AccessControlProcedureType();
        res.notifications = RfidJson.ints(json, "notifications");
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("notifications", RfidJson.array(notifications));
    }
}
