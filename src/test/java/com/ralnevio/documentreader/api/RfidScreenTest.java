/*
 * Drives RfidActivity under Robolectric: each test readies the reader, recognizes a bitmap that
 * carries the passport MRZ, calls startRFIDReader and builds the screen from the intent that call
 * started. A found tag reaches the screen as an ACTION_TECH_DISCOVERED intent through the
 * controller, and the chip's reply is set in PhoneShadows.AnsweringChip before that intent, so the
 * answer must be in place first. Outcomes are read from the Done callback's recorded actions and
 * results and from the rfidStatus text. The After hook stops any screen, makes the reader not
 * ready and clears the chip and camera shadows, so one test's chip answer or configuration does
 * not reach the next.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.MRZ;
import static com.ralnevio.documentreader.api.CoreTestSupport.bitmap;
import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static com.ralnevio.documentreader.api.ScreenTestSupport.caller;
import static com.ralnevio.documentreader.api.ScreenTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralnevio.documentreader.api.CoreTestSupport.Done;
import com.ralnevio.documentreader.api.enums.eRFID_NotificationAndErrorCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.Arrays;

/** S7, the screen: startRFIDReader opens RfidActivity, a tag the phone finds is read through the core. */
@RunWith(RobolectricTestRunner.class)
public class RfidScreenTest {
    /**
     * One shared instance for all tests, which is why tearDown has to put it back to a known
     * state.
     */
    private final DocumentReader reader = DocumentReader.Instance();

    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    /** Behind the licence, with a recognized passport page, startRFIDReader opens the screen. */
    private ActivityController<RfidActivity> rfidScreen(boolean phoneHasNfc, Done done) throws Exception {
        // The NFC hardware flag and the package manager's NFC feature are set together, so both
        // ways of asking whether the phone has NFC give the same answer.
        ShadowNfcAdapter.setNfcHardwareExists(phoneHasNfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, phoneHasNfc);
        initRefusedThenReady();
        // The default adapter is looked up and enabled only when the phone has NFC hardware.
        if (phoneHasNfc) shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        reader.recognizeImage(bitmap(MRZ), new Done());
        // Recognition completes asynchronously, so this polls until results exist; startRFIDReader
        // is meant to run on a recognized page.
        waitFor(() -> reader.documentReaderResults != null);
        reader.startRFIDReader(caller(), done);
        // started asserts the last started intent targets RfidActivity and returns a controller
        // with no lifecycle run yet, so each test picks setup() or only create().
        return started(RfidActivity.class);
    }

    private static Intent tagFound() {
        // A mock tag with id bytes 1,2,3,4 offering only ISO_DEP, with one empty extras bundle for
        // that technology.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static String status(RfidActivity activity) {
        return ((TextView) activity.findViewById(R.id.rfidStatus)).getText().toString();
    }

    @Test
    public void aTagIsReadThroughTheCore() throws Exception {
        Done done = new Done();
        // setup() runs create, start and resume, leaving the screen waiting for a tag.
        ActivityController<RfidActivity> controller = rfidScreen(true, done).setup();
        RfidActivity activity = controller.get();
        assertEquals(activity.getString(R.string.strPlacePhoneOnDoc), status(activity));

        // The chip replies with the two bytes 90 00 to what it is sent, which this test expects to
        // end in a finished read.
        PhoneShadows.AnsweringChip.answer = new byte[]{(byte) 0x90, 0x00};
        controller.newIntent(tagFound());
        assertEquals(activity.getString(R.string.strReadingRFID), status(activity));
        // The read runs off the main thread, so the test polls until the status shows the finished
        // text.
        waitFor(() -> activity.getString(R.string.RSDT_RFID_READING_FINISHED).equals(status(activity)));
        // Advances the main looper clock by 300 ms so that work the screen posts with a delay up
        // to then runs before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Two callbacks with action 5 arrive before the final action 1.
        assertEquals(Arrays.asList(5, 5, 1), done.actions);
        assertEquals(1, done.results.rfidResult);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedReadShowsTheTranslatedError() throws Exception {
        Done done = new Done();
        ActivityController<RfidActivity> controller = rfidScreen(true, done).setup();
        RfidActivity activity = controller.get();
        // The chip replies 6A 82; read as one big-endian number that is 0x6A82, the code whose
        // translation the status is expected to show.
        PhoneShadows.AnsweringChip.answer = new byte[]{0x6A, (byte) 0x82};
        controller.newIntent(tagFound());
        // The expected status is the generic failure text, a newline, then the translated code.
        String failed = activity.getString(R.string.RFID_Error_Failed) + "\n"
                + eRFID_NotificationAndErrorCodes.getTranslation(activity, 0x6A82);
        waitFor(() -> failed.equals(status(activity)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, done.action());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReadThatThrowsEndsAndTheTurnedScreenAsksAgain() throws Exception {
        Done done = new Done();
        ActivityController<RfidActivity> controller = rfidScreen(true, done).setup();
        // the phone found the chip again since, so the tag in hand is out of date
        PhoneShadows.AnsweringChip.outOfDate = true;
        controller.newIntent(tagFound());
        // done.await() blocks until the callback fires; the read that throws ends with action 3.
        assertEquals(3, done.await().action());
        // recreate() rebuilds the screen as a rotation would, and the new one asks for the
        // document again instead of keeping the failed state.
        RfidActivity turned = controller.recreate().get();
        assertEquals(turned.getString(R.string.strPlacePhoneOnDoc), status(turned));
    }

    @Test
    public void skipCancels() throws Exception {
        Done done = new Done();
        RfidActivity activity = rfidScreen(true, done).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipRfidBtn).getVisibility());
        activity.findViewById(R.id.skipRfidBtn).performClick();
        // Skipping reports action 2 and closes the screen.
        assertEquals(2, done.action());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noSkipButtonWhenTheCloseButtonIsOff() throws Exception {
        // The skip button follows the functionality's close-button setting.
        reader.functionality().edit().setShowCloseButton(false).apply();
        RfidActivity activity = rfidScreen(true, new Done()).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.skipRfidBtn).getVisibility());
    }

    @Test
    public void withoutNfcAndWithoutTheAuthenticatorTheScreenRefuses() throws Exception {
        Done done = new Done();
        // Only create() runs, since the screen already finishes there when the phone has no NFC.
        RfidActivity activity = rfidScreen(false, done).create().get();
        assertEquals(3, done.action());
        assertEquals("Please, turn on parameter uvTorchEnable from functionality to read RFID with torch", done.error.getMessage());
        assertTrue(activity.isFinishing());
    }
}
