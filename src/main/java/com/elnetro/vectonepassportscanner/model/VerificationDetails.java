/*
 * Mutable holder of a validation type and four strings, filled through setters and read back
 * through getters, with no logic of its own.
 */
package com.elnetro.vectonepassportscanner.model;

public class VerificationDetails {

    /**
     * Starts at 0 until set, and the strings below start null; unlike RegistrationDetails, this
     * class is not Serializable.
     */
    private int validationType;
    private String mSearchValue, nPukCode, mCountry, mResellerId;

    public int getValidationType() {
        return validationType;
    }

    public void setValidationType(int validationType) {
        this.validationType = validationType;
    }

    public String getmSearchValue() {
        return mSearchValue;
    }

    public void setmSearchValue(String mSearchValue) {
        this.mSearchValue = mSearchValue;
    }

    public String getnPukCode() {
        return nPukCode;
    }

    public void setnPukCode(String nPukCode) {
        this.nPukCode = nPukCode;
    }

    public String getmCountry() {
        return mCountry;
    }

    public void setmCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public String getmResellerId() {
        return mResellerId;
    }

    public void setmResellerId(String mResellerId) {
        this.mResellerId = mResellerId;
    }
}
