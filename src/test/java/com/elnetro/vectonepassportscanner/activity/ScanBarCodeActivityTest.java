/*
 * Tests the ICCID barcode step in two ways. The first registers a camera, finds the CameraPreview
 * in the view tree and starts it by hand. It then feeds preview frames: a blank frame starts
 * nothing, and a frame holding a CODE128 barcode of the ICCID opens the completion screen with
 * that value. The second runs the manual-entry timer task directly and accepts its dialog. It then
 * drives the completion screen's checks from an empty ICCID, to a short one, to a full one, until
 * registration starts.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.dialogMessage;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elnetro.vectonepassportscanner.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

/** A12: the SIM's ICCID barcode in a camera preview frame; its checks; manual entry after 20 s. */
@RunWith(RobolectricTestRunner.class)
public class ScanBarCodeActivityTest {
    /**
     * This 19-digit value is accepted by the completion screen, unlike the 12-digit one used
     * later.
     */
    private static final String ICCID = "8932001000000009012";

    /**
     * Searches the view tree depth-first and returns the first CameraPreview found, or null, so
     * callers can poll until the preview is attached.
     */
    private static CameraPreview preview(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        // For a view that is not a ViewGroup the loop never runs, so that branch returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CameraPreview found = preview(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A grey camera frame (NV21) with a CODE128 barcode of the text across its middle. */
    private static byte[] frame(String text, int w, int h) throws Exception {
        // The barcode spans three quarters of the frame width and a third of its height, for
        // example 480 by 160 pixels in a 640 by 480 preview.
        BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, w * 3 / 4, h / 3);
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane, hence
        // w*h*3/2 bytes, of which only the first w*h are written below.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Filling with 0xff makes all luminance white, so the dark bars give the only contrast.
        Arrays.fill(nv21, (byte) 0xff);
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y)) nv21[(y + h / 3) * w + x + w / 8] = 0;
        return nv21;
    }

    @Test
    public void iccidBarcodeInAPreviewFrameOpensTheIccidScreen() throws Exception {
        // Without a registered camera info, the scanner would have no camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ScanBarCodeActivity activity = Robolectric.buildActivity(ScanBarCodeActivity.class,
                new Intent().putExtra("nextStep", 34)).setup().get();
        waitFor(() -> preview(activity.getWindow().getDecorView()) != null);
        CameraPreview preview = preview(activity.getWindow().getDecorView());
        preview.showCameraPreview(); // what the preview surface's creation does on a device
        // The wrapper's Camera is reached by reflection to get the shadow through which preview
        // frames are delivered.
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(preview, "mCameraWrapper")).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A correctly sized frame with no barcode in it must start nothing.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // no barcode
        // Idling the main looper runs whatever the preview callback posted there before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(camera).invokePreviewCallback(frame(ICCID, size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerBarCodeCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ICCID, next.getStringExtra("iccid"));
        // The default of true makes the check fail if the extra is missing.
        assertFalse(next.getBooleanExtra("enterManually", true));
        assertEquals(34, next.getIntExtra("nextStep", 0));
    }

    @Test
    public void after20SecondsTheIccidIsEnteredByHand() throws Exception {
        ScanBarCodeActivity activity = Robolectric.buildActivity(ScanBarCodeActivity.class).setup().get();
        ((Runnable) ReflectionHelpers.getField(activity, "manualEntryTask")).run(); // the 20 s timer's task
        assertEquals(activity.getString(R.string.enter_iccid_manually), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Manual entry passes an empty ICCID together with the flag, and the completion screen
        // then leaves its ICCID field enabled.
        assertEquals("", next.getStringExtra("iccid"));
        assertTrue(next.getBooleanExtra("enterManually", false));

        ScannerBarCodeCompleteActivity complete = Robolectric.buildActivity(ScannerBarCodeCompleteActivity.class, next)
                .setup().get();
        EditText iccid = complete.findViewById(R.id.activity_edit_account_iccid_edit_text);
        assertTrue(iccid.isEnabled());
        // The button is clicked first with the field empty and then with 12 digits, and each
        // attempt shows its own toast and starts nothing.
        complete.findViewById(R.id.scaniccidBtn).performClick();
        assertEquals(complete.getString(R.string.iccid_alert), ShadowToast.getTextOfLatestToast());
        iccid.setText("893200100000");
        complete.findViewById(R.id.scaniccidBtn).performClick();
        assertEquals(complete.getString(R.string.valid_iccid_alert), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(complete).getNextStartedActivity());
        iccid.setText(ICCID);
        complete.findViewById(R.id.scaniccidBtn).performClick();
        Intent done = shadowOf(complete).getNextStartedActivity();
        assertEquals(ScannerCompleteRegistrationActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(ICCID, done.getStringExtra("iccid"));
    }
}
