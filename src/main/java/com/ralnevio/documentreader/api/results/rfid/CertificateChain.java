/*
 * Maps one certificate of a chain to and from JSON. The extensions are strings, issuer and subject
 * are nested Authority objects, and notifications are int codes. The lists go through RfidJson
 * helpers, and the authorities go through Authority.fromJson.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A certificate of a signer's chain: issuer, subject, extensions and notifications.
 */
public class CertificateChain implements RfidJson.Item {
    public List<String> extensions = new ArrayList<>();
    public Authority issuer;
    public Authority subject;
    public List<Integer> notifications = new ArrayList<>();

    /**
     * A null json fails with an exception here, because optJSONObject is called on it directly.
     */
    static CertificateChain fromJson(JSONObject json) {
        CertificateChain res = new CertificateChain();
        res.extensions = RfidJson.strings(json, "extensions");
        // optJSONObject yields null for an absent or non-object value, so issuer or subject can be
        // null after parsing.
        res.issuer = Authority.fromJson(json.optJSONObject("issuer"));
        res.subject = Authority.fromJson(json.optJSONObject("subject"));
        res.notifications = RfidJson.ints(json, "notifications");
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("extensions", RfidJson.array(extensions))
                .put("issuer", RfidJson.object(issuer)).put("subject", RfidJson.object(subject))
                .put("notifications", RfidJson.array(notifications));
    }
}
