package com.ralnevio.documentreader.api.params.rfid.authorization;

import android.util.Base64;

import org.json.JSONObject;

/**
 * The issuer of the chip's document security object, for which PA certificates are requested.
 */
public class PAResourcesIssuer {
    public byte[] data;

    public static PAResourcesIssuer fromJson(JSONObject json) {
        if (json == null) return null;
        PAResourcesIssuer issuer = new PAResourcesIssuer();
        issuer.data = Base64.decode(json.optString("data"), Base64.NO_WRAP);
        return issuer;
    }
}
