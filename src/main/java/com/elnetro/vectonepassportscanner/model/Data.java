/*
 * Immutable holder of six document fields taken from a JSON object by key; each is fixed at
 * construction and exposed only through a getter.
 */
package com.elnetro.vectonepassportscanner.model;

import org.json.JSONObject;

/** The fields the MRZ reader read; "" where it read none. */
public class Data {

    private final String number, nationality, names, surname, dateOfBirth, expirationDate;

    public Data(JSONObject fields) {
        // A missing data object becomes an empty one, so each optString below falls back to the
        // empty string instead of failing.
        if (fields == null) {
            fields = new JSONObject();
        }
        number = fields.optString("number");
        nationality = fields.optString("nationality");
        names = fields.optString("names");
        surname = fields.optString("surname");
        dateOfBirth = fields.optString("dateOfBirth");
        expirationDate = fields.optString("expirationDate");
    }

    public String getNumber() {
        return number;
    }

    public String getNationality() {
        return nationality;
    }

    public String getNames() {
        return names;
    }

    public String getSurname() {
        return surname;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getExpirationDate() {
        return expirationDate;
    }
}
