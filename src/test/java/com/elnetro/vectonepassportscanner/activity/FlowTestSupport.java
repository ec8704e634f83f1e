package com.elnetro.vectonepassportscanner.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.common.AppPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the registration flows' tests share: a login, the camera permissions, the dialog and field errors shown. */
final class FlowTestSupport {

    /** The reseller of the stand-in server's data file, logged in. */
    static void login() {
        AppPreferences prefs = AppPreferences.instance();
        prefs.setLoginStatus(true);
        prefs.setActId("5001");
        prefs.setLoggedInResellerId("R1001");
        prefs.setLoggedInCountry("be");
    }

    static void grantCameraAndStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The error text shown under a field, null while hidden. */
    static String error(Activity activity, int id) {
        TextView error = activity.findViewById(id);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private FlowTestSupport() {
    }
}
