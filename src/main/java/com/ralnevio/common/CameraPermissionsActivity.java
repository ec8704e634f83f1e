/*
 * Permission gate with no UI of its own. It forwards straight to the target activity when the
 * camera is already allowed, and otherwise waits for the system dialog's answer. It finishes
 * itself after forwarding.
 */
package com.ralnevio.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnevio.common.enums.CommonKeys;

/**
 * Asks for the camera permission when needed, then starts the activity class passed as
 * "camActivityType" with the permission and camera state and the camera id, and closes.
 */
public class CameraPermissionsActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraActivity(true);
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as denied.
            startCameraActivity(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void startCameraActivity(boolean granted) {
        // The caller must put the target Class under camActivityType.
        Intent intent = new Intent(this, (Class<?>) getIntent().getSerializableExtra("camActivityType"));
        intent.putExtra(CommonKeys.IS_CAMERA_ALLOWED, granted);
        intent.putExtra(CommonKeys.IS_CAMERA_AVAILABLE, Camera.getNumberOfCameras() > 0);
        // The caller's camera id is passed on unchanged, or -1 when the caller sent none.
        intent.putExtra(CommonKeys.CAMERA_ID, getIntent().getIntExtra(CommonKeys.CAMERA_ID, -1));
        startActivity(intent);
        finish();
    }
}
