/*
 * Holds the name attributes of a certificate issuer or subject and converts them to and from JSON
 * under the key attributes.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The issuer or subject of a certificate: its name attributes.
 */
public class Authority implements RfidJson.Item {
    public List<String> attributes = new ArrayList<>();

    static Authority fromJson(JSONObject json) {
        // Null input returns null, so CertificateChain gets null for an absent issuer or subject.
        if (json == null) return null;
        Authority res = new Authority();
        res.attributes = RfidJson.strings(json, "attributes");
        return res;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("attributes", RfidJson.array(attributes));
    }
}
