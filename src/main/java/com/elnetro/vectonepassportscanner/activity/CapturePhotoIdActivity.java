/*
 * One button does two jobs. Until a photo is taken it opens the camera through takePhoto, and once
 * a photo arrives it starts ScanBarCodeActivity with every extra this screen received. photoTaken
 * and the button label change only when request 100 comes back with RESULT_OK, which ties the two
 * steps together. takePhoto is static and is also used by Cameraactivity.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.RequestPermission;

/**
 * Takes the customer's photo with the document, then goes on to the ICCID scan carrying the
 * registration details, the captured document photo and the step it was given.
 */
public class CapturePhotoIdActivity extends AppCompatActivity {

    private ImageView mCustomerPhoto;
    private Button mTakePhotoBtn;
    private boolean photoTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_photo_id);
        mCustomerPhoto = findViewById(R.id.customer_photo);
        // After this, the step picture is chosen: a "nextStep" of 45 shows step 4 of 5, and any
        // other value, including the default 34, shows step 3 of 4.
        mTakePhotoBtn = findViewById(R.id.take_photo_btn);
        ((ImageView) findViewById(R.id.step)).setImageResource(getIntent().getIntExtra("nextStep", 34) == 45
                ? R.drawable.ic_step4_of_5 : R.drawable.ic_step3_of_4);
        mTakePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photoTaken decides the button's job: before a photo it opens the camera, after
                // one it moves on to the ICCID scan.
                if (photoTaken) {
                    Intent intent = new Intent(CapturePhotoIdActivity.this, ScanBarCodeActivity.class);
                    // Copies all incoming extras, so the registration details and earlier data
                    // reach the next screens unchanged.
                    intent.putExtras(getIntent());
                    startActivity(intent);
                } else {
                    takePhoto(CapturePhotoIdActivity.this);
                }
            }
        });
    }

    // opens the camera for a photo (request 100) once the camera and storage permissions are granted
    static void takePhoto(Activity activity) {
        // When this check answers false, no camera is opened on this call.
        if (RequestPermission.get_instance().mayRequestCameraAndStorage(activity)) {
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            // The thumbnail from the "data" extra is shown. A cancelled capture skips this, so the
            // button keeps opening the camera.
            mCustomerPhoto.setImageBitmap((Bitmap) data.getParcelableExtra("data"));
            photoTaken = true;
            // The new label tells the user that the next tap continues to the ICCID scan.
            mTakePhotoBtn.setText(R.string.ScanICCID);
        }
    }
}
