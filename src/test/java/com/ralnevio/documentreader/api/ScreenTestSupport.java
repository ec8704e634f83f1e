package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ralnevio.common.CameraPermissionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

/** What the screen tests share: the phone's camera, the scanner opened as the SDK opens it. */
final class ScreenTestSupport {
    static final int W = 640, H = 480;

    /** A phone with one back camera and the camera permission granted (or not). */
    static void phone(boolean cameraAllowed) {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        if (cameraAllowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    }

    /** The activity the code started last, built by Robolectric as the system would. */
    static <T extends android.app.Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent);
    }

    /** The app's screen that calls the SDK. */
    static android.app.Activity caller() {
        return Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    /** showScanner as the app calls it, up to the camera permission screen. */
    static CameraPermissionsActivity showScanner(CoreTestSupport.Done done) {
        DocumentReader.Instance().showScanner(caller(), done);
        return started(CameraPermissionsActivity.class).setup().get();
    }

    /** showScanner's route: CameraPermissionsActivity starts CaptureActivity2, whose camera opens. */
    static CaptureActivity2 openScanner(CoreTestSupport.Done done) {
        showScanner(done);
        return scannerOpened();
    }

    /** The CaptureActivity2 just started, opened as the system would. */
    static CaptureActivity2 scannerOpened() {
        CaptureActivity2 activity = started(CaptureActivity2.class).setup().get();
        // the system creates the preview surface and reports its size
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag("cameraFragmentTag").getView()).getChildAt(0);
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceChanged(holder, 0, W, H);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A preview frame handed in through Robolectric's camera. */
    static void frame(byte[] nv21) {
        shadowOf(PhoneShadows.PictureCamera.lastOpened).invokePreviewCallback(nv21);
    }

    /** What a test leaves behind: no screen, a reader not ready, the first configuration, a plain phone. */
    static void reset() {
        DocumentReader.Instance().stopScanner(RuntimeEnvironment.getApplication());
        DocumentReader.Instance().setDocumentReaderIsReady(false);
        DocumentReader.Instance().resetConfiguration();
        PhoneShadows.PictureCamera.picture = null;
        PhoneShadows.PictureCamera.inUse = false;
        PhoneShadows.AnsweringChip.answer = null;
        PhoneShadows.AnsweringChip.outOfDate = false;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private ScreenTestSupport() {
    }
}
