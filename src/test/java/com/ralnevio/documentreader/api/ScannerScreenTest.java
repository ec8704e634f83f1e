/*
 * Tests the scanner screen under Robolectric from showScanner, through the camera permission
 * screen, to CaptureActivity2 and its camera fragment. ScreenTestSupport builds a phone with one
 * back camera, starts each screen from the intent the previous one sent, and feeds preview frames
 * and auto-focus results through Robolectric's camera shadow. The tests check that preview frames,
 * taken pictures, the close button and stopScanner end in the expected Done actions. They also
 * cover refusals for a missing permission or a busy camera, and that orientation and customization
 * changes reach the open screen. The After hook stops the scanner and resets the reader and phone
 * shadows between tests.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.MRZ;
import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static com.ralnevio.documentreader.api.CoreTestSupport.nv21;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static com.ralnevio.documentreader.api.ScreenTestSupport.H;
import static com.ralnevio.documentreader.api.ScreenTestSupport.W;
import static com.ralnevio.documentreader.api.ScreenTestSupport.caller;
import static com.ralnevio.documentreader.api.ScreenTestSupport.frame;
import static com.ralnevio.documentreader.api.ScreenTestSupport.jpeg;
import static com.ralnevio.documentreader.api.ScreenTestSupport.openScanner;
import static com.ralnevio.documentreader.api.ScreenTestSupport.phone;
import static com.ralnevio.documentreader.api.ScreenTestSupport.showScanner;
import static com.ralnevio.documentreader.api.ScreenTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.common.RegCameraFragment;
import com.ralnevio.documentreader.api.CoreTestSupport.Done;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** S5: the scanner screen, from showScanner through the camera's frames to the completion; S9 on it. */
@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest {
    /**
     * Shared singleton; its scenario and functionality settings survive between tests unless
     * tearDown resets them.
     */
    private final DocumentReader reader = DocumentReader.Instance();

    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    private void mrzScenarioBehindTheLicence(boolean cameraAllowed) {
        phone(cameraAllowed);
        initRefusedThenReady();
        // The Mrz scenario is set after init, so the scanner opens searching for the
        // machine-readable zone.
        reader.processParams().scenario = "Mrz";
    }

    private CaptureActivity2 scanner(Done done) {
        mrzScenarioBehindTheLicence(true);
        return openScanner(done);
    }

    private static RegCameraFragment camera(CaptureActivity2 activity) {
        // The camera fragment is found by the tag CaptureActivity2 gives it.
        return (RegCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
    }

    private static void focused() {
        // A picture is taken only once focus is reported, so this fires the focus callback on the
        // last opened camera and then drains the main looper.
        shadowOf(PhoneShadows.PictureCamera.lastOpened).invokeAutoFocusCallback(true, PhoneShadows.PictureCamera.lastOpened);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRefusedWithoutCamera(CaptureActivity2 activity, Done done) {
        // Both refusal tests expect action 3 with the no-permission message, and the screen
        // closed.
        assertEquals(3, done.action());
        assertEquals(activity.getString(R.string.strApplicationDoNotHavePermission), done.error.getMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notReadyTheScannerIsRefused() {
        phone(true);
        Done done = new Done();
        // Before the reader is ready, showScanner refuses through the callback and starts no
        // activity, which the null next-started intent confirms.
        reader.showScanner(caller(), done);
        assertEquals(3, done.action());
        assertEquals("DocumentReader not init", done.error.getMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFrameWithThePassportMrzCompletesTheScan() throws Exception {
        Done done = new Done();
        CaptureActivity2 activity = scanner(done);
        // the first frames only warm the camera up; a page with no code is still searched
        for (int i = 0; i < 4; i++) frame(nv21(null, W, H));
        // Frames are processed off the main thread, so the test polls until the first action 0
        // arrives.
        waitFor(() -> done.actions.contains(0));
        frame(nv21(MRZ, W, H));
        waitFor(() -> done.actions.contains(1));
        // Exactly one 0 before the 1: the frames without a code yield a single action 0, not one
        // per frame.
        assertEquals(Arrays.asList(0, 1), done.actions);
        assertEquals("ERIKSSON", done.results.getTextFieldValueByType(8));
        assertEquals("L898902C3", done.results.getTextFieldValueByType(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCaptureButtonRecognizesTheTakenPicture() throws Exception {
        Done done = new Done();
        CaptureActivity2 activity = scanner(done);
        // The camera shadow hands back this JPEG of the MRZ bitmap when a picture is taken.
        PhoneShadows.PictureCamera.picture = jpeg(CoreTestSupport.bitmap(MRZ));
        activity.findViewById(R.id.captureBtn).performClick();
        focused();
        // await blocks until a completion arrives; the taken picture ends in action 1.
        assertEquals(1, done.await().action());
        assertEquals("ANNA MARIA", done.results.getTextFieldValueByType(9));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterAPictureTheCameraTakesAnotherAndItsFramesGoOn() throws Exception {
        Done done = new Done();
        CaptureActivity2 activity = scanner(done);
        PhoneShadows.PictureCamera.picture = jpeg(CoreTestSupport.bitmap(null));
        List<byte[]> pictures = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each takePicture is answered only after the focus callback fires, so every picture
            // is followed by focused().
            camera(activity).takePicture(null, pictures::add);
            focused();
        }
        assertEquals(2, pictures.size());
        // After two pictures, preview frames must still reach recognition, proven by the same 0
        // then 1 sequence as a scan without pictures.
        for (int i = 0; i < 4; i++) frame(nv21(null, W, H));
        waitFor(() -> done.actions.contains(0));
        frame(nv21(MRZ, W, H));
        waitFor(() -> done.actions.contains(1));
    }

    @Test
    public void theFocusTimerOfAPictureEnds() throws Exception {
        CaptureActivity2 activity = scanner(new Done());
        // Threads alive before the picture, so the difference afterwards is the threads the
        // picture started.
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        camera(activity).takePicture(null, data -> { });
        focused();
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(started);
        // Passes only once every thread started by the picture has ended.
        waitFor(() -> timers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void maxFrameResolutionTakesTheLargestPictureOfThePreviewShape() {
        RegCameraFragment camera = camera(scanner(new Done()));
        // the camera offers 320x240, 640x480 and 800x600 pictures for its 640x480 preview
        camera.updateFrameResolutionSize(true);
        // 800x600 has the preview's 4:3 shape, as 800/600 = 640/480, and is the widest of the
        // offered sizes.
        assertEquals(800, camera.getPictureWidth());
    }

    @Test
    public void aScenarioChosenAfterALocateScanIsKept() {
        // With this option on, opening the scanner switches the scenario to Locate, as the next
        // assertion shows.
        reader.functionality().edit().setPictureOnBoundsReady(true).apply();
        CaptureActivity2 activity = scanner(new Done());
        assertEquals("Locate", reader.processParams().getScenario());
        activity.findViewById(R.id.exitBtn).performClick();
        // Closing the scanner restores the scenario that was set before it opened.
        assertEquals("Mrz", reader.processParams().getScenario());

        reader.processParams().setScenario("Capture");
        // A scenario set after the Locate round stays as it is when that scanner is closed.
        openScanner(new Done()).findViewById(R.id.exitBtn).performClick();
        assertEquals("Capture", reader.processParams().getScenario());
    }

    @Test
    public void closeCancelsAndStopScannerCloses() {
        Done done = new Done();
        CaptureActivity2 activity = scanner(done);
        activity.findViewById(R.id.exitBtn).performClick();
        assertEquals(2, done.action());
        assertTrue(activity.isFinishing());

        Done stopped = new Done();
        CaptureActivity2 second = openScanner(stopped);
        assertFalse(second.isFinishing());
        // stopScanner closes the screen through the main looper, hence the idle before checking,
        // and reports no action to the callback.
        reader.stopScanner(caller());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertTrue(stopped.actions.isEmpty());
    }

    @Test
    public void aRefusedCameraPermissionEndsWithAnError() {
        mrzScenarioBehindTheLicence(false);
        Done done = new Done();
        CameraPermissionsActivity permissions = showScanner(done);
        // Denies the camera using the request code the permission screen asked with, as the system
        // would answer.
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The scan screen is still started after the denial, and it refuses as soon as it is
        // created.
        assertRefusedWithoutCamera(started(CaptureActivity2.class).create().get(), done);
    }

    @Test
    public void aCameraInUseElsewhereEndsWithAnError() {
        mrzScenarioBehindTheLicence(true);
        // The camera shadow fails to open, and with it refused the screen reports the same error
        // as a denied permission.
        PhoneShadows.PictureCamera.inUse = true;
        Done done = new Done();
        showScanner(done);
        // setup() is needed here, unlike the denied case, since the failure comes from opening the
        // camera.
        assertRefusedWithoutCamera(started(CaptureActivity2.class).setup().get(), done);
    }

    @Test
    public void turningThePhoneTurnsTheButtons() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CaptureActivity2 activity = scanner(new Done());
        // gravity of a phone turned to 240 degrees
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{0.866f * 9.8f, -0.5f * 9.8f, 0}).build();
        // The event goes to every registered listener, including the screen's, because the shadow
        // does not dispatch it.
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) listener.onSensorChanged(event);
        // For this tilt the capture button must be rotated exactly 90 degrees.
        assertEquals(90f, activity.findViewById(R.id.captureBtn).getRotation(), 0);
    }

    @Test
    public void customizationAppliedImmediatelyReachesTheOpenScanner() {
        CaptureActivity2 activity = scanner(new Done());
        // applyImmediately sends the change to the open screen; the idle lets it arrive through
        // the main looper before the status text is read.
        reader.customization().edit().setStatus("Hold the passport in the frame").applyImmediately(caller());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hold the passport in the frame",
                ((TextView) activity.findViewById(R.id.mainStatusPortTv)).getText().toString());
    }
}
