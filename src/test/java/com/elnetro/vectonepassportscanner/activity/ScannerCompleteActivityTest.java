/*
 * Follows the document-scan route end to end in one test. The scanner's OK button opens the
 * completion screen for a result. Before that screen is built, the DocumentReaderApi singleton's
 * result data is replaced by reflection with a parsed MRZ answer, which the screen reads into its
 * fields. One button first takes a photo and then starts the ICCID scan. The test continues at the
 * ICCID confirmation screen and finally checks that the activation recorded by the rule's server
 * carries the MRZ names and dates.
 */
package com.elnetro.vectonepassportscanner.activity;

import static com.elnetro.vectonepassportscanner.activity.FlowTestSupport.text;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.StandIn;
import com.elnetro.vectonepassportscanner.common.DocumentReaderApi;
import com.elnetro.vectonepassportscanner.model.ResultData;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;


/** A14: the captured data shown, the customer's photo taken, the ICCID scan, the activation sent with that data. */
@RunWith(RobolectricTestRunner.class)
public class ScannerCompleteActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void capturedDataShownThenPhotoThenIccidScan() throws Exception {
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        scanner.findViewById(R.id.scanner_ok_btn).performClick();
        Intent next = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(ScannerCompleteActivity.class.getName(), next.getComponent().getClassName());

        // what the camera capture keeps from the MRZ reader's answer
        ReflectionHelpers.setField(DocumentReaderApi.Instance(), "mResultData", new ResultData(new JSONObject(
                "{errcode:0,mrz:'P<UTO...',data:{number:'L898902C3',nationality:'UTO',names:'ANNA MARIA',"
                        + "surname:'ERIKSSON',dateOfBirth:'081274',expirationDate:'041535'}}")));
        // The result data is set before this build because the screen fills its fields on
        // creation, and the scanner's own intent carries over whatever extras it passed.
        ScannerCompleteActivity activity = Robolectric.buildActivity(ScannerCompleteActivity.class, next).setup().get();
        assertEquals("ANNA MARIA", text(activity, R.id.activity_edit_account_name_edit_text));
        assertEquals("L898902C3", text(activity, R.id.activity_edit_account_surname_edit_text));
        // The six-digit MRZ dates appear reformatted, and these assertions fix the exact display
        // strings.
        assertEquals("12/08/1974", text(activity, R.id.activity_edit_account_dob_edit_text));
        assertEquals("15/04/2035", text(activity, R.id.activity_edit_account_expdate_edit_text));

        FlowTestSupport.grantCameraAndStorage();
        // The camera feature is declared alongside the permissions before the click that launches
        // the capture.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Button button = activity.findViewById(R.id.scaniccidBtn);
        assertEquals(activity.getString(R.string.takephoto), button.getText().toString());
        button.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The result carries no data, yet the screen still shows the logo and keeps a .jpg path in
        // its static picturePath.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.elnetro_logo).getVisibility());
        assertTrue(ScannerCompleteActivity.picturePath.endsWith(".jpg"));
        assertEquals(activity.getString(R.string.ScanICCID), button.getText().toString());

        button.performClick();
        Intent scan = shadow.getNextStartedActivity();
        assertEquals(ScanBarCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The completion screen stays open beneath the scan.
        assertTrue(!activity.isFinishing());

        // the ICCID read (ScanBarCodeActivityTest), confirmed: the activation carries the captured details
        FlowTestSupport.login();
        ScannerBarCodeCompleteActivity iccid = Robolectric.buildActivity(ScannerBarCodeCompleteActivity.class,
                new Intent(scan).putExtra("iccid", "8932001000000009012")).setup().get();
        iccid.findViewById(R.id.scaniccidBtn).performClick();
        ScannerCompleteRegistrationActivity registration = Robolectric.buildActivity(ScannerCompleteRegistrationActivity.class,
                shadowOf(iccid).getNextStartedActivity()).setup().get();
        // The result text fills only once the server has answered, so the recorded activation can
        // be read after this wait.
        waitFor(() -> text(registration, R.id.registration_result).length() > 0);
        JSONObject sent = standIn.server.activations.get(0);
        // The four values are joined so that one comparison covers names and both dates.
        assertEquals("ANNA MARIA ERIKSSON 12/08/1974 15/04/2035", String.join(" ", sent.getString("first_name"),
                sent.getString("last_name"), sent.getString("birthdate"), sent.getString("expire_date")));
    }
}
