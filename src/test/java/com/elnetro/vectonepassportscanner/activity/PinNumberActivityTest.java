/*
 * Tests the PIN step for an existing customer's number. On creation the activity sends a PIN and
 * keeps it in its otpNumber field, which setUp reads by reflection once it is non-empty. Typing
 * that value finishes with RESULT_OK. Any other four digits leave the screen open with the
 * wrong-PIN dialog.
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A7: the PIN sent to an existing customer's number, compared on its four digits. */
@RunWith(RobolectricTestRunner.class)
public class PinNumberActivityTest {
    @Rule
    public StandIn standIn = new StandIn();
    private PinNumberActivity activity;
    private String sent;

    @Before
    public void setUp() throws Exception {
        FlowTestSupport.login();
        activity = Robolectric.buildActivity(PinNumberActivity.class,
                new Intent().putExtra("vmobilenumber", "32465111111 ")).setup().get();
        // The assignment inside the lambda captures the field on each poll, so sent holds the code
        // once the wait ends.
        waitFor(() -> !(sent = ReflectionHelpers.getField(activity, "otpNumber")).isEmpty());
    }

    @Test
    public void theSentCodeReturnsOk() throws Exception {
        assertTrue(sent.matches("\\d{4}"));
        ((EditText) activity.findViewById(R.id.activity_pin_number_edit_text)).setText(sent);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherCodeShowsTheWrongPinDialog() throws Exception {
        EditText pin = activity.findViewById(R.id.activity_pin_number_edit_text);
        // This picks a code that surely differs from the sent one: 1111 if the sent code is 0000,
        // otherwise 0000.
        pin.setText(sent.equals("0000") ? "1111" : "0000");
        assertEquals(activity.getString(R.string.activity_pin_number_text_wrong_pin_dialog), dialogMessage());
        // The screen stays open after a wrong PIN, so the customer can try again.
        assertTrue(!activity.isFinishing());
    }
}
