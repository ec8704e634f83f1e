/*
 * Opens the camera on first creation and again on each capture tap, both through
 * CapturePhotoIdActivity.takePhoto with request code 100. The returned thumbnail is shown, encoded
 * to base64 and passed to readMrz, which subclasses override to pick another reader. The answer
 * either fills the result text with names, number and formatted dates, or shows the server's or
 * transport's error text.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.Utils;
import com.elnetro.vectonepassportscanner.model.Data;

import org.json.JSONObject;

/**
 * Reads a document's machine-readable zone from a photo taken with the camera: the photo goes to
 * the MRZ reader and the names, number and dates it answers are shown.
 */
public class Cameraactivity extends AppCompatActivity {

    private ImageView mDocumentPhoto;
    private TextView mMrzResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameraactivity);
        mDocumentPhoto = findViewById(R.id.document_photo);
        mMrzResult = findViewById(R.id.mrz_result);
        findViewById(R.id.capture_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CapturePhotoIdActivity.takePhoto(Cameraactivity.this);
            }
        });
        // Only on first creation, so recreating the screen, as on rotation, does not reopen the
        // camera.
        if (savedInstanceState == null) {
            CapturePhotoIdActivity.takePhoto(Cameraactivity.this);
        }
    }

    // the ID card reader; PassportActivity reads passports
    protected void readMrz(String base64Jpeg, API_Response handler) {
        API_Request.instance().Get_Mrz_Values_From_Server(base64Jpeg, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera returns its thumbnail bitmap under the "data" extra, and the bitmap is absent
        // when no intent comes back.
        Bitmap photo = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        // Request 100 is the code takePhoto uses. A cancelled capture or one without a bitmap
        // leaves the screen as it was.
        if (requestCode != 100 || resultCode != RESULT_OK || photo == null) {
            return;
        }
        mDocumentPhoto.setImageBitmap(photo);
        // The old reading is cleared so it doesn't stay on screen while the new one is awaited.
        mMrzResult.setText("");
        readMrz(API_Request.instance().getBitMapBase64String(photo), new API_Response() {
            @Override
            public void HandleResponse(int id, JSONObject response) {
                JSONObject fields = response.optJSONObject("data");
                // A missing errcode counts as 1, so only an explicit 0 with a "data" object is
                // taken as a reading; anything else shows errmsg, which may be empty.
                if (response.optInt("errcode", 1) != 0 || fields == null) {
                    mMrzResult.setText(response.optString("errmsg"));
                    return;
                }
                Data read = new Data(fields);
                mMrzResult.setText(read.getNames() + " " + read.getSurname() + "\n"
                        + read.getNumber() + "\n"
                        + Utils.convertToCorrectFormat(read.getDateOfBirth()) + "\n"
                        + Utils.convertToCorrectFormat(read.getExpirationDate()));
            }

            @Override
            public void ErrorResponse(int id, String error) {
                // Transport failures show the error text as received.
                mMrzResult.setText(error);
            }
        });
    }
}
