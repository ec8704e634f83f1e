/*
 * Robolectric tests of the SIM verification screen. It sends either a new SIM's ICCID ending and
 * PUK or an existing mobile number to the server run by the StandIn rule, and routes on the
 * answer. submit clicks next, runs the main looper until the progress view is gone, and returns
 * the next started intent, or null when nothing started. Outcomes are read from AppPreferences,
 * which the screen fills with the OTP, mobile number, search value and user type, and from the
 * dialog and field error texts. Each test logs in first.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.dialogMessage;
import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.login;
import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.error;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.common.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A5: a new SIM (ICCID end + PUK) or an existing number, checked by the operator's server. */
@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private VerificationActivity activity;

    @Before
    public void setUp() throws Exception {
        login();
        activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The progress view turning GONE marks the end of the request, whether it succeeded or failed,
     * so submit returns in both cases.
     */
    private Intent submit() throws Exception {
        activity.findViewById(R.id.next).performClick();
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newSimOpensTheFormAtStepTwoWithTheOtpStored() throws Exception {
        // A four-digit ICCID ending and an eight-digit PUK pass the length checks; the server
        // answers for this SIM with the number checked below.
        type(R.id.iccid_no, "9012");
        type(R.id.puk_code, "11223344");
        Intent next = submit();
        assertEquals(ScannerManualRegistrationActivity.class.getName(), next.getComponent().getClassName());
        // A new SIM opens the registration form with nextStep 24 and stores user type 3; an
        // existing number opens PinActivity and stores user type 1.
        assertEquals(24, next.getIntExtra("nextStep", 0));
        AppPreferences prefs = AppPreferences.instance();
        // Only the OTP's four-digit format is checked, not its value.
        assertTrue(prefs.getOtp().matches("\\d{4}"));
        // The stored mobile number comes from the server's answer, since only the ICCID and PUK
        // were typed.
        assertEquals("32465000003", prefs.getMobileNo());
        assertEquals("9012", prefs.getSearchValue());
        assertEquals(3, prefs.getUserType());
    }

    @Test
    public void existingNumberOpensTheOtpScreen() throws Exception {
        activity.findViewById(R.id.existing_user_rb).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.existing_user_layout).getVisibility());
        type(R.id.mobile_no, "465111111");
        Intent next = submit();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        // The nine typed digits come back with 32 in front.
        assertEquals("32465111111", next.getStringExtra("mobileNo"));
        assertEquals(1, AppPreferences.instance().getUserType());
        assertTrue(AppPreferences.instance().getOtp().matches("\\d{4}"));
    }

    @Test
    public void wrongLengthsShowTheFieldErrors() throws Exception {
        // Empty fields show the "enter" alerts. Too-short input (a two-digit ICCID, a three-digit
        // PUK, a seven-digit number) shows the "invalid" alerts.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.iccid_alert), error(activity, R.id.iccid_error));
        assertEquals(activity.getString(R.string.enter_puk), error(activity, R.id.puk_code_error));
        type(R.id.iccid_no, "12");
        type(R.id.puk_code, "123");
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.invalid_iccid), error(activity, R.id.iccid_error));
        assertEquals(activity.getString(R.string.invalid_puk_code), error(activity, R.id.puk_code_error));

        // After switching to the existing-user option, next checks the mobile number field instead
        // of the SIM fields.
        activity.findViewById(R.id.existing_user_rb).performClick();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.enter_mobile_no), error(activity, R.id.mobile_no_error));
        type(R.id.mobile_no, "4651111");
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.invalid_mobileno), error(activity, R.id.mobile_no_error));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unknownSimShowsTheServersMessage() throws Exception {
        // The server refuses this ICCID, and its message text is shown as the dialog message.
        type(R.id.iccid_no, "0000");
        type(R.id.puk_code, "12345678");
        assertNull(submit());
        assertEquals("Invalid ICCID or PUK", dialogMessage());
    }

    @Test
    public void withoutNetworkOrLoginNothingIsSent() throws Exception {
        type(R.id.iccid_no, "9012");
        type(R.id.puk_code, "11223344");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click stops at the no_internet dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.no_internet), dialogMessage());

        // Logging out from the main menu ends the session this screen relies on. The next click
        // shows "Please login again", leaves the progress hidden and stores no OTP.
        assertTrue(shadowOf(Robolectric.buildActivity(MainMenuActivity.class).setup().get()).clickMenuItem(R.id.log_out));
        activity.findViewById(R.id.next).performClick();
        assertEquals("Please login again", dialogMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals("", AppPreferences.instance().getOtp());
    }

    @Test
    public void serverUnreachableEndsTheProgressAndTouchBlock() throws Exception {
        // With the server stopped, the request fails. submit still returns because the progress is
        // hidden, and FLAG_NOT_TOUCHABLE is cleared from the window.
        standIn.server.stop();
        type(R.id.iccid_no, "9012");
        type(R.id.puk_code, "11223344");
        assertNull(submit());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
