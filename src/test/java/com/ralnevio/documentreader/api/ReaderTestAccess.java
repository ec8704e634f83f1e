package com.ralnevio.documentreader.api;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ralnevio.common.CameraPermissionsActivity;

import org.robolectric.shadows.ShadowSurfaceView;

/** For the app's tests: the reader behind the refused licence, and the scanner its showScanner starts. */
public final class ReaderTestAccess {

    /** Ready or not, as only a test may set it after the core refused the licence. */
    public static void setReady(boolean ready) {
        DocumentReader.Instance().setDocumentReaderIsReady(ready);
    }

    /** What a test leaves behind: no scanner, a reader not ready, the first configuration. */
    public static void reset() {
        ScreenTestSupport.reset();
    }

    /**
     * After the app's showScanner: the scanner opened on a phone with a camera as the system would, shown
     * camera frames of a page, then of the page with the text's QR code.
     */
    public static void scan(String text) throws Exception {
        ScreenTestSupport.phone(true);
        ScreenTestSupport.started(CameraPermissionsActivity.class).setup();
        CaptureActivity2 scanner = ScreenTestSupport.started(CaptureActivity2.class).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.getSupportFragmentManager()
                .findFragmentByTag("cameraFragmentTag").getView()).getChildAt(0);
        Surface surface = new Surface(new SurfaceTexture(0));
        ShadowSurfaceView.FakeSurfaceHolder created = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceChanged(created, 0, ScreenTestSupport.W, ScreenTestSupport.H);
        for (int i = 0; i < 4; i++) // the first frames only warm the camera up
            ScreenTestSupport.frame(CoreTestSupport.nv21(null, ScreenTestSupport.W, ScreenTestSupport.H));
        ScreenTestSupport.frame(CoreTestSupport.nv21(text, ScreenTestSupport.W, ScreenTestSupport.H));
    }

    private ReaderTestAccess() {
    }
}
