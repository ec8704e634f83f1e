package com.elnetro.vectonepassportscanner.model;

/** What the reseller typed in the registration form, kept while the registration goes on. */
public class UserEnteredDetails {

    private static UserEnteredDetails mInstance;
    public String Idname = "", dob = "", expdate = "", Idno = "";

    public static synchronized UserEnteredDetails get_instance() {
        if (mInstance == null) {
            mInstance = new UserEnteredDetails();
        }
        return mInstance;
    }

    public void clearAllFields() {
        Idname = dob = expdate = Idno = "";
    }
}
