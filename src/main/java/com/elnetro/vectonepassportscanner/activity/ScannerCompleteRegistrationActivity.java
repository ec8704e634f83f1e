/*
 * Fills a RegistrationDetails in one of three ways: the one passed as "reg_details", the static
 * data from the last capture, or the singleton of manually entered details. It then sends it with
 * the "iccid" and "captured_photo" extras, the captured MRZ and the stored mobile number. Either
 * answer hides the progress bar and shows the text. scaleDown is a static helper for resizing
 * bitmaps.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.Utils;
import com.elnetro.vectonepassportscanner.model.Data;
import com.elnetro.vectonepassportscanner.model.RegistrationDetails;
import com.elnetro.vectonepassportscanner.model.UserEnteredDetails;

import org.json.JSONObject;

/**
 * Last step: sends the ICCID with the details gathered on the way to activate the SIM and shows
 * the server's answer. Without "reg_details" the details come from the captured data
 * (ScannerCompleteActivity.mResultItems), else from UserEnteredDetails.
 */
public class ScannerCompleteRegistrationActivity extends AppCompatActivity {

    private TextView mResultTv;
    private ProgressBar mProgressBar;

    // scales the bitmap to fit a square of maxImageSize, keeping its aspect ratio
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // The smaller ratio makes both sides fit, and images smaller than the limit are scaled up.
        // 400×200 with a limit of 100 gives min(0.25, 0.5) = 0.25, so 100×50; 50×50 gives ratio 2,
        // so 100×100.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, Math.round(ratio * realImage.getWidth()),
                Math.round(ratio * realImage.getHeight()), filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_complete_registration);
        mResultTv = findViewById(R.id.registration_result);
        mProgressBar = findViewById(R.id.registration_progress);

        // Details passed by the previous screen win, and only without them are the fields built
        // here.
        RegistrationDetails details = (RegistrationDetails) getIntent().getSerializableExtra("reg_details");
        if (details == null) {
            details = new RegistrationDetails();
            // Captured data takes precedence over manual entries, and its dates are put into the
            // app's format.
            if (ScannerCompleteActivity.mResultItems != null) {
                Data data = ScannerCompleteActivity.mResultItems.getData();
                details.setmFirstName(data.getNames());
                details.setmLastName(data.getSurname());
                details.setmDob(Utils.convertToCorrectFormat(data.getDateOfBirth()));
                details.setmDoe(Utils.convertToCorrectFormat(data.getExpirationDate()));
            } else {
                // Manual entries set no last name, and their dates are used as entered, without
                // conversion.
                UserEnteredDetails entered = UserEnteredDetails.get_instance();
                details.setmFirstName(entered.Idname);
                details.setmDob(entered.dob);
                details.setmDoe(entered.expdate);
            }
        }
        // Without a capture the MRZ is sent as an empty string.
        String mrz = ScannerCompleteActivity.mResultItems != null ? ScannerCompleteActivity.mResultItems.getMrz() : "";
        // getStringExtra gives null for an absent "iccid" or "captured_photo", and that null is
        // passed on. The fifth argument is always an empty string.
        API_Request.instance().Send_All_Id_Details(getIntent().getStringExtra("iccid"), details.getmDob(),
                details.getmDoe(), details.getmFirstName(), "", getIntent().getStringExtra("captured_photo"), mrz,
                details.getmLastName(), details.getmIdType(), details.getmEmailId(),
                AppPreferences.instance().getMobileNo(), new API_Response() {
                    @Override
                    public void HandleResponse(int id, JSONObject response) {
                        // Only errmsg is shown, whether the registration worked or not.
                        showAnswer(response.optString("errmsg"));
                    }

                    @Override
                    public void ErrorResponse(int id, String error) {
                        showAnswer(error);
                    }
                });
    }

    private void showAnswer(String answer) {
        // The progress bar is hidden on both outcomes, so the screen never keeps spinning after an
        // answer.
        mProgressBar.setVisibility(View.GONE);
        mResultTv.setText(answer);
    }
}
