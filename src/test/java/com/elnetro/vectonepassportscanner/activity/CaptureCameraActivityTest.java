/*
 * Drives the live capture screen on Robolectric's camera. The setup registers a back camera, the
 * camera feature, the permission and media info. startCapture builds the screen and plays its
 * surface creation, first frame and focus. show feeds one NV21 frame of the given text and returns
 * the nonzero status. read repeats frames until status 8, then sends one more. The tests cover the
 * register flow into the form, refusal and a missing camera, reopening after rotation, and retry
 * from the completed data screen.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.common.CameraPreview;
import com.elnetro.vectonepassportscanner.common.DocumentReaderApi;
import com.elnetro.vectonepassportscanner.model.Data;
import com.ralnevio.documentreader.api.CoreTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureCameraActivityTest {
    /**
     * A two-line passport MRZ that differs from CoreTestSupport.MRZ, so the retry test can tell a
     * fresh reading from the old one.
     */
    static final String KARIN = "P<UTOLINDQVIST<<KARIN<SOFIA<<<<<<<<<<<<<<<<<\nK475126838UTO8811237F3109281<<<<<<<<<<<<<<08";

    @Rule
    public StandIn standIn = new StandIn();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aPhoneWithABackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Every media source gets empty media info, since Robolectric's MediaPlayer shadow needs
        // info for each source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The capture that intent starts, its preview shown and focused. */
    static CaptureCameraActivity startCapture(Intent intent) {
        CaptureCameraActivity capture = Robolectric.buildActivity(CaptureCameraActivity.class, intent).setup().get();
        // The preview is the holder's first child; the rotation test finds the overlay as its
        // second.
        CameraPreview preview = (CameraPreview) ((ViewGroup) capture.findViewById(R.id.cameraPreviewHolder)).getChildAt(0);
        // The surface callback is called directly so the preview starts on the camera.
        preview.surfaceCreated(preview.getHolder());
        // The camera is read from the private field mCamera by reflection, so renaming that field
        // breaks these helpers.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        shadowOf(camera).invokePreviewCallback(new byte[0]); // the first frame asks for focus
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        return capture;
    }

    /** Hands the capture a frame; once the reader has answered, the capture's status. */
    static int show(CaptureCameraActivity capture, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        // The frame is built at the camera's preview size, so its bytes match the frames the
        // capture is given.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(CoreTestSupport.nv21(text, size.width, size.height));
        // Waits while mCurrentStatus is still 0, then returns the value it has reached.
        CoreTestSupport.waitFor(() -> ReflectionHelpers.<Integer>getField(capture, "mCurrentStatus") != 0);
        return ReflectionHelpers.getField(capture, "mCurrentStatus");
    }

    /** Shows the passport until the reader has read it; the next frame ends the capture. */
    static void read(CaptureCameraActivity capture, String mrz) throws Exception {
        // A 20-second deadline covers the whole reading. Each loop pass shows one more frame, and
        // after the deadline the assertion fails with "not read".
        long end = System.currentTimeMillis() + 20000;
        while (show(capture, mrz) != 8) assertTrue("not read", System.currentTimeMillis() < end);
        show(capture, null);
    }

    // A10
    @Test
    public void registerCapturesThePassportsMrzAndOpensTheForm() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.activity_scanner_button).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(CaptureCameraActivity.class.getName(), started.getComponent().getClassName());

        // The capture is built from the menu's own intent, so it gets the same extras.
        CaptureCameraActivity capture = startCapture(started);
        assertEquals(1, show(capture, null)); // no MRZ in sight: scanning goes on
        assertFalse(capture.isFinishing());
        read(capture, KARIN);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The path of the saved frame is read from a static field of the registration screen and
        // must name a non-empty file.
        String frame = ScannerManualRegistrationActivity.filePath;
        assertTrue(new File(frame).length() > 0);

        // DocumentReaderApi holds the parsed document, so its nationality can be checked before
        // the form opens.
        Data data = DocumentReaderApi.Instance().getResultData().getData();
        assertEquals("UTO", data.getNationality());
        // Handing RESULT_OK back to the menu is what makes it start the registration form.
        shadowOf(menu).receiveResult(started, Activity.RESULT_OK, null);
        Intent form = shadowOf(menu).getNextStartedActivity();
        assertEquals(ScannerManualRegistrationActivity.class.getName(), form.getComponent().getClassName());
        ScannerManualRegistrationActivity registration = Robolectric.buildActivity(ScannerManualRegistrationActivity.class, form).setup().get();
        // Expected in order: given names, last name, document number, birth date and expiry date.
        assertEquals(Arrays.asList("KARIN SOFIA", "LINDQVIST", "K47512683", "23/11/1988", "28/09/2031"), Arrays.asList(
                text(registration, R.id.activity_edit_account_name_edit_text), text(registration, R.id.lastname),
                text(registration, R.id.id_no_et), text(registration, R.id.dob), text(registration, R.id.activity_edit_account_expdate_edit_text)));
        assertTrue(((ImageView) registration.findViewById(R.id.elnetro_logo)).getDrawable() instanceof BitmapDrawable);
        ((TextView) registration.findViewById(R.id.idtype)).setText(registration.getString(R.string.passport));
        ((TextView) registration.findViewById(R.id.email)).setText("karin@example.com");
        registration.findViewById(R.id.next).performClick();
        // The next screen gets the same frame path in the captured_photo extra.
        assertEquals(frame, shadowOf(registration).getNextStartedActivity().getStringExtra("captured_photo"));
    }

    @Test
    public void withoutPermissionOrCameraTheCaptureEnds() {
        // With the permission refused, the denial is delivered as the answer to request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CaptureCameraActivity refused = Robolectric.buildActivity(CaptureCameraActivity.class).setup().get();
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted but no camera feature, the capture shows the
        // no_camera_access toast and finishes right after setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        CaptureCameraActivity cameraless = Robolectric.buildActivity(CaptureCameraActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_camera_access), ShadowToast.getTextOfLatestToast());
        assertTrue(cameraless.isFinishing());
    }

    @Test
    public void thePermittedCameraOpensOnceAndAgainAfterRotationFillingTheScreenUndistorted() {
        Camera.CameraInfo mountedSideways = new Camera.CameraInfo();
        mountedSideways.orientation = 90; // as on phones: a landscape sensor in a portrait screen
        ShadowCamera.addCameraInfo(0, mountedSideways);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CaptureCameraActivity> controller = Robolectric.buildActivity(CaptureCameraActivity.class).setup();
        controller.pause(); // the permission dialog covers the capture
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera is opened when the grant arrives, while the capture is still paused.
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
        controller.resume();
        // Resuming afterwards must reuse that camera rather than open a second one.
        assertSame(camera, ReflectionHelpers.getField(controller.get(), "mCamera"));
        ViewGroup holder = controller.get().findViewById(R.id.cameraPreviewHolder);
        assertEquals(2, holder.getChildCount()); // the preview and its overlay

        // Recreating stands for a rotation: the old camera must be released, and the new activity
        // must hold an open one.
        CaptureCameraActivity rotated = controller.recreate().get();
        assertTrue(shadowOf(camera).isReleased());
        Camera reopened = ReflectionHelpers.getField(rotated, "mCamera");
        assertFalse(reopened == null || shadowOf(reopened).isReleased());
        Camera.Size size = reopened.getParameters().getPreviewSize(); // landscape, shown turned
        ViewGroup.LayoutParams shown = ((ViewGroup) rotated.findViewById(R.id.cameraPreviewHolder)).getChildAt(0).getLayoutParams();
        // The shown width-to-height ratio equals the preview's height-to-width ratio, so the
        // turned picture keeps its shape. A 640 x 480 preview is shown at 3:4, such as 720 x 960,
        // within 0.01.
        assertEquals(size.height / (double) size.width, shown.width / (double) shown.height, 0.01);
    }

    // A14, the retry
    @Test
    public void retryOnTheCapturedDataRunsTheCaptureAgainAndRefillsTheFields() throws Exception {
        // The first capture reads CoreTestSupport.MRZ, whose names and birth date the completed
        // screen then shows.
        read(startCapture(new Intent(app, CaptureCameraActivity.class)), CoreTestSupport.MRZ);
        ScannerCompleteActivity complete = Robolectric.buildActivity(ScannerCompleteActivity.class).setup().get();
        TextView name = complete.findViewById(R.id.activity_edit_account_name_edit_text);
        TextView dob = complete.findViewById(R.id.activity_edit_account_dob_edit_text);
        assertEquals("ANNA MARIA", name.getText().toString());
        assertEquals("12/08/1974", dob.getText().toString());

        complete.findViewById(R.id.retryBtn).performClick();
        // Retry empties the fields at once, before the new capture runs.
        assertEquals("", name.getText().toString());
        Intent retry = shadowOf(complete).getNextStartedActivity();
        assertEquals(CaptureCameraActivity.class.getName(), retry.getComponent().getClassName());
        read(startCapture(retry), KARIN);
        // Delivering the retried capture's result refills the fields from the second passport.
        shadowOf(complete).receiveResult(retry, Activity.RESULT_OK, null);
        assertEquals("KARIN SOFIA", name.getText().toString());
        assertEquals("23/11/1988", dob.getText().toString());
    }
}
