/*
 * A lazily created singleton in front of one private SharedPreferences file named
 * "AppPreferences". The file is fetched on every access through the AppController instance, so
 * AppController.onCreate must run before any call. Each value has its own typed getter with a
 * fixed default, and its setter writes with apply. The keys come from StringKeys and from the
 * constants here. Saving an OTP also stores the moment it expires.
 */
package com.elnetro.vectonepassportscanner.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnetro.vectonepassportscanner.AppController;
import com.elnetro.vectonepassportscanner.activity.StringKeys;

public class AppPreferences {

    // PinActivity counts a sent code down for 30 s and then offers to resend it.
    private static final long OTP_VALIDITY = 30 * 1000;
    private static final String LANGUAGE = "language";
    private static final String LANGUAGE_SELECTED = "languageSelected";
    private static final String SELECTED_LANGUAGE = "selectedLanguage";
    private static final String OTP = "otp";
    private static final String OTP_EXPIRY = "otpExpiry";
    private static final String LOGGED_IN_COUNTRY = "loggedInCountry";
    private static final String LOGGED_IN_RESELLER_ID = "loggedInResellerId";
    private static final String MOBILE_NO = "mobileNo";
    private static final String SEARCH_VALUE = "searchValue";
    private static final String USER_TYPE = "userType";

    private static AppPreferences mInstance;

    /**
     * Synchronized, so concurrent first calls still create one instance.
     */
    public static synchronized AppPreferences instance() {
        if (mInstance == null) {
            mInstance = new AppPreferences();
        }
        return mInstance;
    }

    private SharedPreferences prefs() {
        // Fetched on each call rather than kept, and the platform returns the same object for the
        // same name. AppController.getInstance() is null before the application's onCreate.
        return AppController.getInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    private String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    private void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public boolean getLoginStatus() {
        // False until a login succeeds.
        return prefs().getBoolean(StringKeys.LOGIN_STATUS, false);
    }

    public void setLoginStatus(boolean status) {
        prefs().edit().putBoolean(StringKeys.LOGIN_STATUS, status).apply();
    }

    public String getActId() {
        return get(StringKeys.ACT_ID, "");
    }

    public void setActId(String actId) {
        put(StringKeys.ACT_ID, actId);
    }

    public int getCameraID() {
        // -1 when no camera id has been stored; nothing here writes it.
        return prefs().getInt(StringKeys.SELECTED_CAMERA_ID, -1);
    }

    public String getPortInNumber() {
        return get(StringKeys.PORT_IN_NUMBER, "");
    }

    public void setPortInNumber(String number) {
        put(StringKeys.PORT_IN_NUMBER, number);
    }

    public String getPortInIccid() {
        return get(StringKeys.PORT_IN_ICCID, "");
    }

    public void setPortInIccid(String iccid) {
        put(StringKeys.PORT_IN_ICCID, iccid);
    }

    public String getLanguage() {
        // English when no language has been chosen.
        return get(LANGUAGE, "en");
    }

    public void setLanguage(String language) {
        put(LANGUAGE, language);
    }

    public boolean getIsLanguageSelected() {
        return prefs().getBoolean(LANGUAGE_SELECTED, false);
    }

    public void setLanguageIsselected(boolean selected) {
        prefs().edit().putBoolean(LANGUAGE_SELECTED, selected).apply();
    }

    /**
     * Stores a position index, not a language code.
     */
    public void setSelectedLanguage(int position) {
        prefs().edit().putInt(SELECTED_LANGUAGE, position).apply();
    }

    public String getOtp() {
        return get(OTP, "");
    }

    public void setOtp(String otp) {
        // The code and its expiry go in one edit, so they are written together. Set at 1,000,000
        // ms, the code expires at 1,030,000 ms.
        prefs().edit().putString(OTP, otp)
                .putLong(OTP_EXPIRY, System.currentTimeMillis() + OTP_VALIDITY).apply();
    }

    public long getExpiryTime() {
        // 0 when no code was ever saved, so any current time is already past it.
        return prefs().getLong(OTP_EXPIRY, 0);
    }

    public String getLoggedInCountry() {
        return get(LOGGED_IN_COUNTRY, "");
    }

    public void setLoggedInCountry(String country) {
        put(LOGGED_IN_COUNTRY, country);
    }

    public String getLoggedInResellerId() {
        return get(LOGGED_IN_RESELLER_ID, "");
    }

    public void setLoggedInResellerId(String resellerId) {
        put(LOGGED_IN_RESELLER_ID, resellerId);
    }

    public String getMobileNo() {
        return get(MOBILE_NO, "");
    }

    public void setMobileNo(String mobileNo) {
        put(MOBILE_NO, mobileNo);
    }

    public String getSearchValue() {
        return get(SEARCH_VALUE, "");
    }

    public void setSearchValue(String searchValue) {
        put(SEARCH_VALUE, searchValue);
    }

    public int getUserType() {
        // 0 when no user type has been stored.
        return prefs().getInt(USER_TYPE, 0);
    }

    public void setUserType(int userType) {
        prefs().edit().putInt(USER_TYPE, userType).apply();
    }
}
