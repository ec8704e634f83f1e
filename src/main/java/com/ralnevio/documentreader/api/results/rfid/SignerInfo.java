/*
 * Reads and writes one signer. The issuer object goes to Authority.fromJson, signed attributes are
 * read as strings, the certificate chain is read as objects through CertificateChain.fromJson, and
 * notifications are read as integers. toJsonObject writes the same four keys.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signer of a security object: its issuer, signed attributes, certificate chain and
 * notifications.
 */
public class SignerInfo implements RfidJson.Item {
    public Authority issuer;
    public List<String> signedAttributes = new ArrayList<>();
    public List<CertificateChain> certificateChain = new ArrayList<>();
    public List<Integer> notifications = new ArrayList<>();

    static SignerInfo fromJson(JSONObject json) {
        SignerInfo res = new SignerInfo();
        // optJSONObject yields null when issuer is missing or is not an object, and that null is
        // what Authority.fromJson receives.
        res.issuer = Authority.fromJson(json.optJSONObject("issuer"));
        res.signedAttributes = RfidJson.strings(json, "signedAttributes");
        res.certificateChain = RfidJson.objects(json, "certificateChain", CertificateChain::fromJson);
        res.notifications = RfidJson.ints(json, "notifications");
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A null issuer passes through RfidJson.object as null, so put leaves the issuer key out
        // entirely.
        return new JSONObject().put("issuer", RfidJson.object(issuer))
                .put("signedAttributes", RfidJson.array(signedAttributes))
                .put("certificateChain", RfidJson.array(certificateChain))
                .put("notifications", RfidJson.array(notifications));
    }
}
