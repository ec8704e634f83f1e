/*
 * Builds a challenge from a JSON object by Base64-decoding its data string.
 */
package com.ralnevio.documentreader.api.params.rfid.authorization;

import android.util.Base64;

import org.json.JSONObject;

/**
 * The chip's terminal-authentication challenge, which the client signs.
 */
public class TAChallenge {
    public byte[] data;

    public static TAChallenge fromJson(JSONObject json) {
        if (json == null) return null;
        TAChallenge challenge = new TAChallenge();
        // Malformed Base64 throws IllegalArgumentException out of fromJson, while a null json
        // returns null.
        challenge.data = Base64.decode(json.optString("data"), Base64.NO_WRAP);
        return challenge;
    }
}
