/*
 * Builds the activation screen after login, with an ICCID and registration details in its intent.
 * It then waits for the request to the rule's server to come back and checks the outcome: the
 * progress view is hidden and the answer is shown as result text.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.model.RegistrationDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A13: the activation sent with the scanned ICCID and the gathered details; the answer shown. */
@RunWith(RobolectricTestRunner.class)
public class ScannerCompleteRegistrationActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        // Login state is in preferences before the activity is built, so the request it sends on
        // creation has a reseller.
        FlowTestSupport.login();
    }

    @Test
    public void availableSimIsActivated() throws Exception {
        RegistrationDetails details = new RegistrationDetails();
        details.setmFirstName("Anna");
        details.setmLastName("Eriksson");
        ScannerCompleteRegistrationActivity activity = Robolectric.buildActivity(ScannerCompleteRegistrationActivity.class,
                new Intent().putExtra("iccid", "8932001000000009012").putExtra("reg_details", details)).setup().get();
        TextView result = activity.findViewById(R.id.registration_result);
        // The result text stays empty until the answer arrives, so a non-empty length signals that
        // the request has finished.
        waitFor(() -> result.length() > 0);
        // A hidden progress view alongside the text shows the response was handled and not merely
        // started.
        assertEquals(View.GONE, activity.findViewById(R.id.registration_progress).getVisibility());
        assertEquals("SIM activated", result.getText().toString());
    }
}
