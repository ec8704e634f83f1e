/*
 * Mutable bean of seven registration strings with plain getters and setters; because it is
 * Serializable, it can travel between screens as a serializable Intent or Bundle extra.
 */
package com.elnetro.vectonepassportscanner.model;

import java.io.Serializable;

public class RegistrationDetails implements Serializable {

    /**
     * All fields start null and stay null until their setter runs; setters store the value as
     * given, with no checks or trimming.
     */
    private String mFirstName, mLastName, mIdType, mDob, mDoe, mEmailId, mIdNo;

    public String getmFirstName() {
        return mFirstName;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getmLastName() {
        return mLastName;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getmIdType() {
        return mIdType;
    }

    public void setmIdType(String mIdType) {
        this.mIdType = mIdType;
    }

    public String getmDob() {
        return mDob;
    }

    public void setmDob(String mDob) {
        this.mDob = mDob;
    }

    public String getmDoe() {
        return mDoe;
    }

    public void setmDoe(String mDoe) {
        this.mDoe = mDoe;
    }

    public String getmEmailId() {
        return mEmailId;
    }

    public void setmEmailId(String mEmailId) {
        this.mEmailId = mEmailId;
    }

    public String getmIdNo() {
        return mIdNo;
    }

    public void setmIdNo(String mIdNo) {
        this.mIdNo = mIdNo;
    }
}
