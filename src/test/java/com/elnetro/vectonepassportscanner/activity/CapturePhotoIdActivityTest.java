/*
 * Drives the photo step from first click to hand-off in one test under Robolectric. The activity
 * is built with registration details, a path and a step number in its intent, and the same button
 * is clicked three times. Without permissions the first click only requests them. Once they are
 * granted, the click launches the camera for a result, and the returned thumbnail fills the photo
 * view and relabels the button. The third click starts the barcode scan with the three extras
 * forwarded.
 */
package com.elnetro.vectonepassportscanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.model.RegistrationDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A11: the customer's photo with the document, then on to the ICCID scan with what was given. */
@RunWith(RobolectricTestRunner.class)
public class CapturePhotoIdActivityTest {

    @Test
    public void photoThenOnToTheIccidScanCarryingTheDetails() throws Exception {
        RegistrationDetails details = new RegistrationDetails();
        details.setmFirstName("Anna");
        // These three extras are what the activity has to pass on, so the test only compares them
        // at the far end.
        Intent given = new Intent().putExtra("reg_details", details).putExtra("captured_photo", "/data/document.jpg")
                .putExtra("nextStep", 45);
        CapturePhotoIdActivity activity = Robolectric.buildActivity(CapturePhotoIdActivity.class, given).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Button button = activity.findViewById(R.id.take_photo_btn);

        button.performClick(); // no camera permission yet: it is asked for, no photo taken
        // Request code 0 is the one the activity asks the camera permission with, and this check
        // fails if that code changes.
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);
        shadow.getNextStartedActivity(); // the permission dialog
        // Null here proves that the click launched no camera while permission was missing.
        assertNull(shadow.getNextStartedActivity());

        // Permissions are granted on the application's shadow, so the same activity sees them on
        // its next click without being rebuilt.
        FlowTestSupport.grantCameraAndStorage();
        button.performClick();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // The result's "data" extra holds a Bitmap, which is the thumbnail key used by
        // ACTION_IMAGE_CAPTURE when no output file is given.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertNotNull(((ImageView) activity.findViewById(R.id.customer_photo)).getDrawable());
        // The button now reads as the ICCID scan, so its next click moves on instead of retaking
        // the photo.
        assertEquals(activity.getString(R.string.ScanICCID), button.getText().toString());

        button.performClick();
        Intent scan = shadow.getNextStartedActivity();
        assertEquals(ScanBarCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The Serializable details come back as a deserialized object, so only the first name is
        // compared.
        assertEquals("Anna", ((RegistrationDetails) scan.getSerializableExtra("reg_details")).getmFirstName());
        assertEquals("/data/document.jpg", scan.getStringExtra("captured_photo"));
        assertEquals(45, scan.getIntExtra("nextStep", 0));
    }
}
