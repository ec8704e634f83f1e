/*
 * Checks the two outcomes of the port-in form after a logged-in setup, through a helper that
 * builds the activity, fills both fields and clicks submit in that order. Without a flag in the
 * intent, the typed number and ICCID are saved in AppPreferences and the activity finishes with
 * RESULT_OK, sending nothing. With the customerportin extra, those values and the stored mobile
 * number go to the rule's server instead.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.dialogMessage;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** A15: the port-in number and ICCID kept for the activation, or sent for an existing customer. */
@RunWith(RobolectricTestRunner.class)
public class EnterNumberPortActivityTest {
    /**
     * The rule supplies the server whose recorded portIns list both tests inspect.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Preferences are filled before any activity is built, so anything it reads at creation or
        // on submit finds a logged-in reseller.
        FlowTestSupport.login();
    }

    private EnterNumberPortActivity enter(Intent intent, String number, String iccid) {
        // The fields are set only after setup has created the views, and the click then checks
        // what was typed.
        EnterNumberPortActivity activity = Robolectric.buildActivity(EnterNumberPortActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.portin_number_et)).setText(number);
        ((EditText) activity.findViewById(R.id.portin_iccid_et)).setText(iccid);
        activity.findViewById(R.id.portin_submit_btn).performClick();
        return activity;
    }

    @Test
    public void valuesAreStoredForTheActivation() throws Exception {
        EnterNumberPortActivity activity = enter(new Intent(), "32470123456", "8932991234567890123");
        assertEquals("32470123456", AppPreferences.instance().getPortInNumber());
        assertEquals("8932991234567890123", AppPreferences.instance().getPortInIccid());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // An empty list shows that the plain path makes no request.
        assertTrue(standIn.server.portIns.isEmpty());
    }

    @Test
    public void existingCustomersPortInIsSent() throws Exception {
        // The existing customer's number comes from preferences, not the intent, and is expected
        // back as exsisting_vect_number.
        AppPreferences.instance().setMobileNo("32465111111");
        enter(new Intent().putExtra("customerportin", true), "32470123456", "8932991234567890123");
        // The request completes asynchronously, and waiting for the confirmation dialog makes sure
        // the record exists before it is read.
        waitFor(() -> "Port-in request recorded".equals(dialogMessage()));
        // The three fields are joined so that one comparison covers them all and a failure shows
        // every value.
        assertEquals("32465111111 32470123456 8932991234567890123", standIn.server.portIns.get(0).getString("exsisting_vect_number")
                + " " + standIn.server.portIns.get(0).getString("portin_mobileno") + " " + standIn.server.portIns.get(0).getString("portin_iccid"));
    }
}
