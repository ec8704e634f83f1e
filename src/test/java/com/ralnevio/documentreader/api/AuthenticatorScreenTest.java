/*
 * Robolectric tests of the Bluetooth authenticator on the RFID screen and the scanner screen.
 * setUp enables the Bluetooth LE feature and the GPS provider, initializes the shared
 * DocumentReader (refused, then set ready) and turns on useAuthenticator; tearDown resets
 * ScreenTestSupport. Each test sets the Bluetooth state and the location permission, opens a
 * screen and, where needed, enables Bluetooth from the prerequisites dialog. It then advances the
 * main looper clock with idle so timed work such as connecting, animations and flashes can run.
 * Results arrive through Done completions, whose action codes and results are asserted.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.MRZ;
import static com.ralnevio.documentreader.api.CoreTestSupport.bitmap;
import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static com.ralnevio.documentreader.api.CoreTestSupport.nv21;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static com.ralnevio.documentreader.api.ScreenTestSupport.H;
import static com.ralnevio.documentreader.api.ScreenTestSupport.W;
import static com.ralnevio.documentreader.api.ScreenTestSupport.caller;
import static com.ralnevio.documentreader.api.ScreenTestSupport.frame;
import static com.ralnevio.documentreader.api.ScreenTestSupport.openScanner;
import static com.ralnevio.documentreader.api.ScreenTestSupport.phone;
import static com.ralnevio.documentreader.api.ScreenTestSupport.showScanner;
import static com.ralnevio.documentreader.api.ScreenTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.documentreader.api.CoreTestSupport.Done;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** S8: the Bluetooth authenticator (device stand-in on the class path) on the RFID and scanner screens. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorScreenTest {
    private final DocumentReader reader = DocumentReader.Instance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        initRefusedThenReady();
        // The authenticator is switched on before any screen opens, so each screen the tests start
        // has it enabled.
        reader.functionality().edit().setUseAuthenticator(true).apply();
    }

    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    private static void idle(int ms) {
        // idleFor advances the looper clock by ms and runs posts that fall due within that span;
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int drawableOf(Activity activity, int id) {
        // getCreatedFromResId gives the resource id the drawable was made from, so the icon can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the dialog's enable button, checks that the system enable request was started for a
     * result, turns the shadow adapter on and delivers RESULT_OK, as the system would after the
     * user agrees. idle(0) then lets the activity act on the result.
     */
    private static void enableBluetoothFromTheDialog(BTDeviceActivity activity) {
        activity.btDeviceHelpFragment.getView().findViewById(R.id.enableBtBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(0);
    }

    /** With a recognized passport page, startRFIDReader opens the screen. */
    private ActivityController<RfidActivity> rfidScreen(Done done) throws Exception {
        // startRFIDReader works from the results of a recognized page, so the MRZ bitmap is
        // recognized first and the test waits for documentReaderResults.
        reader.recognizeImage(bitmap(MRZ), new Done());
        waitFor(() -> reader.documentReaderResults != null);
        reader.startRFIDReader(caller(), done);
        // started returns a controller for the activity the reader launched, and setup takes it
        // through create, start and resume.
        return started(RfidActivity.class).setup();
    }

    @Test
    public void theRfidScreenConnectsTheReaderOnceBluetoothIsOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Done done = new Done();
        RfidActivity activity = rfidScreen(done).get();
        idle(0);
        // Bluetooth off and no location permission: the prerequisites dialog asks for both
        View help = activity.btDeviceHelpFragment.getView();
        assertEquals(View.VISIBLE, help.findViewById(R.id.enableBtBtn).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.permissionBtn).getVisibility());

        // Location permission plus Bluetooth meet both prerequisites. After a second the dialog is
        // removed, the reader is connected and the battery icon shows level 4. done has no action
        // yet because nothing has been read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        enableBluetoothFromTheDialog(activity);
        idle(1000);
        assertFalse(activity.btDeviceHelpFragment.isAdded());
        assertTrue(activity.bleManager.isConnected());
        assertEquals(R.drawable.battery_4, drawableOf(activity, R.id.batteryIv));
        assertTrue(done.actions.isEmpty());
    }

    @Test
    public void theBleReaderReadsTheChipThroughTheCore() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Done done = new Done();
        ActivityController<RfidActivity> controller = rfidScreen(done);
        // the reader connects and finds the card; powered on, its ATR relaunches the screen single-top
        idle(1000);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // The relaunch carries only FLAG_ACTIVITY_SINGLE_TOP and is delivered through newIntent to
        // the existing activity.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, relaunch.getFlags());
        controller.newIntent(relaunch);
        // the core's APDUs go through the reader, whose 90 00 is the chip's success
        RfidActivity activity = controller.get();
        waitFor(() -> activity.getString(R.string.RSDT_RFID_READING_FINISHED)
                .equals(((TextView) activity.findViewById(R.id.rfidStatus)).getText().toString()));
        // The short idle lets the finished read reach the completion, which reports action 1 with
        // rfidResult 1.
        idle(300);
        assertEquals(1, done.action());
        assertEquals(1, done.results.rfidResult);
    }

    private void uvScenarioWithBluetoothOff() {
        phone(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        reader.processParams().scenario = "FullAuth";
    }

    @Test
    public void theTorchDialogClosedOnceStaysClosedWhenTheScannerComesBack() {
        uvScenarioWithBluetoothOff();
        showScanner(new Done());
        ActivityController<CaptureActivity2> scanner = started(CaptureActivity2.class).setup();
        enableBluetoothFromTheDialog(scanner.get());
        idle(3000);
        assertFalse(scanner.get().btDeviceHelpFragment.isAdded());
        // Pausing and resuming re-runs the activity's resume path, and the dialog closed earlier
        // is not shown again.
        scanner.pause().resume();
        idle(0);
        assertFalse(scanner.get().btDeviceHelpFragment.isAdded());
    }

    @Test
    public void theUvTorchFlashesAndTheSerialImagesAreRecognized() throws Exception {
        uvScenarioWithBluetoothOff();
        Done done = new Done();
        CaptureActivity2 activity = openScanner(done);
        // the torch needs Bluetooth: turned on from the prerequisites dialog, the scan goes on
        enableBluetoothFromTheDialog(activity);
        assertFalse(activity.isFinishing());
        // the torch connects and the help animation plays
        idle(3000);
        assertEquals(R.drawable.battery_4, drawableOf(activity, R.id.batteryIv));

        // Four frames without a code are fed until the completion reports action 6; only then does
        // the MRZ frame start the flashing cycle.
        for (int i = 0; i < 4; i++) frame(nv21(null, W, H));
        waitFor(() -> done.actions.contains(6));
        frame(nv21(MRZ, W, H)); // starts the flashing cycle
        idle(200);
        frame(nv21(MRZ, W, H)); // the first UV image
        idle(200);
        // before the second UV image the exposure is locked, so it and the white image share it
        Camera.Parameters camera = PhoneShadows.PictureCamera.lastOpened.getParameters();
        // Exposure is locked here while white balance is not.
        assertTrue(camera.getAutoExposureLock());
        assertFalse(camera.getAutoWhiteBalanceLock());
        for (int i = 0; i < 3; i++) {
            frame(nv21(MRZ, W, H));
            idle(200);
        }
        waitFor(() -> done.actions.contains(1));
        boolean uvPage = false;
        // Passes if at least one graphic field has light value 128.
        for (DocumentReaderGraphicField field : done.results.graphicResult.fields) uvPage |= field.light == 128;
        assertTrue(uvPage);
        // After reporting action 1, the scanner finishes itself.
        assertTrue(activity.isFinishing());
    }
}
