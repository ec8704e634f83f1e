/*
 * A SurfaceView that registers itself for its own surface callbacks. When the surface is created,
 * it attaches the camera, installs the frame callback, turns the preview to match the display and
 * starts the preview, logging any failure instead of throwing. setCameraRotation is public and
 * returns the angle it applied.
 */
package com.elnetro.vectonepassportscanner.common;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/** The camera's preview surface: once it exists, the preview shows on it and its frames go to the callback. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;
    private final int mCameraId;
    private final Camera.PreviewCallback mPreviewCallback;

    public CameraPreview(Context context, Camera camera, int cameraId, Camera.PreviewCallback previewCallback) {
        super(context);
        mCamera = camera;
        mCameraId = cameraId;
        mPreviewCallback = previewCallback;
        // Without this registration, surfaceCreated would never run and the preview would not
        // start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display must be attached before startPreview. A failure at any step is only
            // logged, and the preview stays dark.
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(mPreviewCallback);
            setCameraRotation();
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d("CameraPreview", "Error starting the preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** Turns the preview with the display, as the camera is mounted; returns the degrees it is turned by. */
    public int setCameraRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // The display rotation constant, 0 to 3, indexes into the matching angle in degrees.
        int degrees = new int[]{0, 90, 180, 270}[rotation];
        // The front camera's image is mirrored, so its angle is counted the other way. A back
        // camera mounted at 90 gives 90 on an upright display and (90 − 270 + 360) % 360 = 180 on
        // a display turned 270; a front camera at 270 on a display at 90 gives (360 − 0) % 360 =
        // 0.
        int turn = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(turn);
        return turn;
    }
}
