/*
 * Checks the camera and external storage permissions for an activity through one shared, lazily
 * created instance, and starts a system request for only the permissions not yet granted.
 */
package com.elnetro.vectonepassportscanner.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// Camera and storage permissions needed to take a photo; asks for the missing ones with request code 0.
public class RequestPermission {

    private static RequestPermission mInstance;

    public static synchronized RequestPermission get_instance() {
        if (mInstance == null) {
            mInstance = new RequestPermission();
        }
        return mInstance;
    }

    /**
     * Returns true only when all three permissions are already granted; otherwise it starts the
     * request and returns false, and the answer arrives later in the activity's
     * onRequestPermissionsResult under code 0.
     */
    public boolean mayRequestCameraAndStorage(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
        return false;
    }
}
