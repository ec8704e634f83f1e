/*
 * Exercises the OTP screen for an existing customer, built after login with a stored code and a
 * mobile number in its intent. A typed code that matches the stored one moves on at once, while a
 * mismatch waits for the next button. That button re-reads the stored code and its expiry from the
 * AppPreferences shared preferences. A countdown on the main looper reveals the resend control
 * within 31 seconds, and resending replaces the stored code with a fresh four-digit one.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.common.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A6: the OTP sent to an existing customer, typed before it expires; resent after the countdown. */
@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private PinActivity activity;

    @Before
    public void setUp() throws Exception {
        FlowTestSupport.login();
        // The stored code is set before the build, so the activity already sees it when its field
        // is checked.
        AppPreferences.instance().setOtp("1234");
        activity = Robolectric.buildActivity(PinActivity.class,
                new Intent().putExtra("mobileNo", "32465111111")).setup().get();
    }

    /**
     * Setting the text fires the field's watcher, so a matching code alone can start the next
     * screen without any click.
     */
    private void type(String pin) {
        ((TextView) activity.findViewById(R.id.activity_pin_number_edit_text)).setText(pin);
    }

    private TextView label() {
        return activity.findViewById(R.id.otp_label);
    }

    @Test
    public void rightCodeInTimeOpensTheFormAtStepThreeOfFive() throws Exception {
        type("1234");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerManualRegistrationActivity.class.getName(), next.getComponent().getClassName());
        // The form is expected to receive step 35 on this path.
        assertEquals(35, next.getIntExtra("nextStep", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextAcceptsACodeThatArrivedAfterTyping() throws Exception {
        type("4321");
        // A mismatch on typing starts nothing, and the text stays for the next click to recheck.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The code changes after typing, so success here shows the click compares against
        // preferences at click time and not against an earlier copy.
        AppPreferences.instance().setOtp("4321");
        activity.findViewById(R.id.next_tv).performClick();
        assertEquals(35, shadowOf(activity).getNextStartedActivity().getIntExtra("nextStep", 0));
    }

    @Test
    public void wrongOrExpiredCodeTurnsRed() throws Exception {
        type("9999");
        activity.findViewById(R.id.next_tv).performClick();
        int red = activity.getResources().getColor(R.color.bpRed);
        assertEquals(activity.getString(R.string.invaild_verfication), label().getText().toString());
        assertEquals(red, label().getCurrentTextColor());

        // Writing otpExpiry in the past straight into the "AppPreferences" file skips the setters,
        // and commit makes the change visible before the next check runs.
        activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
                .putLong("otpExpiry", System.currentTimeMillis() - 1).commit();
        // The right code now fails, which proves an expired code is refused even when it matches.
        type("1234");
        activity.findViewById(R.id.next_tv).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(red, label().getCurrentTextColor());
    }

    @Test
    public void resendAfterTheCountdownStoresANewCode() throws Exception {
        assertEquals(View.GONE, activity.findViewById(R.id.resend_pin).getVisibility());
        // Idling the main looper for 31 seconds runs the countdown's posted callbacks without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resend_pin).getVisibility());
        assertEquals(activity.getString(R.string.otp_recived), label().getText().toString());
        // The sentinel value lets the wait notice when the resend has stored its answer.
        AppPreferences.instance().setOtp("old");
        activity.findViewById(R.id.resend_otp).performClick();
        // The progress view shows while the resend request is running.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otp_progress).getVisibility());
        waitFor(() -> !AppPreferences.instance().getOtp().equals("old"));
        assertTrue(AppPreferences.instance().getOtp().matches("\\d{4}"));
    }
}
