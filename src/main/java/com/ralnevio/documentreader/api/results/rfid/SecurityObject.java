/*
 * Reads and writes one security object: its notification codes as integers, and its signers
 * through SignerInfo.fromJson and SignerInfo.toJsonObject. Missing arrays become empty lists.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document security object of the chip, its signers and notifications.
 */
public class SecurityObject implements RfidJson.Item {
    public List<Integer> notifications = new ArrayList<>();
    public List<SignerInfo> signerInfos = new ArrayList<>();

    static SecurityObject fromJson(JSONObject json) {
        SecurityObject res = new SecurityObject();
        res.notifications = RfidJson.ints(json, "notifications");
        // Signer entries that are not JSON objects are dropped by RfidJson.objects.
        res.signerInfos = RfidJson.objects(json, "signerInfos", SignerInfo::fromJson);
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("notifications", RfidJson.array(notifications))
                .put("signerInfos", RfidJson.array(signerInfos));
    }
}
