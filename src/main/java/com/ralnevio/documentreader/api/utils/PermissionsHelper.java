package com.ralnevio.documentreader.api.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Permission checks for the Bluetooth device screens. A permission counts as denied for good once
 * it was refused (setShouldShowStatus) and the system no longer shows a rationale for it.
 */
public class PermissionsHelper {
    private static final String PREFERENCES = "reg_permissions";

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionsDenied(Activity activity, String permission) {
        return !isPermissionGranted(activity, permission)
                && activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void setShouldShowStatus(Activity activity, String permission) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
    }

    public static void requestLocationPermission(FragmentActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 198);
    }
}
