package com.elnetro.vectonepassportscanner.activity;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.common.AppPreferences;

/**
 * Reads a passport's machine-readable zone from a photo taken with the camera, through the
 * passport reader.
 */
public class PassportActivity extends Cameraactivity {

    @Override
    protected void readMrz(String base64Jpeg, API_Response handler) {
        API_Request.instance().Getmrzdetails(AppPreferences.instance().getActId(), base64Jpeg, handler);
    }
}
