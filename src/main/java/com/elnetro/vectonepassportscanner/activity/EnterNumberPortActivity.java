/*
 * One submit button reads the trimmed port-in number and ICCID and always saves them to
 * AppPreferences first. With the "customerportin" extra set, they are also sent together with the
 * stored mobile number, and the server's message or the error is shown in an alert while the
 * screen stays open. Without it, the screen closes with RESULT_OK and the values travel only
 * through AppPreferences.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;

import org.json.JSONObject;

/**
 * Port-in: the number to bring over and its ICCID are kept in AppPreferences for the activation.
 * For an existing customer ("customerportin") they are sent at once with the customer's number.
 */
public class EnterNumberPortActivity extends AppCompatActivity {

    private EditText mPortInNumberEt, mPortInIccidEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_number_port);
        mPortInNumberEt = findViewById(R.id.portin_number_et);
        mPortInIccidEt = findViewById(R.id.portin_iccid_et);
        findViewById(R.id.portin_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = mPortInNumberEt.getText().toString().trim();
                String iccid = mPortInIccidEt.getText().toString().trim();
                // Saved before the branch, so both paths keep the values, whatever they hold, even
                // when empty.
                AppPreferences.instance().setPortInNumber(number);
                AppPreferences.instance().setPortInIccid(iccid);
                if (getIntent().getBooleanExtra("customerportin", false)) {
                    // The customer's number comes from AppPreferences, not from this screen.
                    // Success and failure alike only show a message and keep the screen open.
                    API_Request.instance().Send_PortIn_Details(AppPreferences.instance().getMobileNo(), number, iccid,
                            new API_Response() {
                                @Override
                                public void HandleResponse(int id, JSONObject response) {
                                    ChooseLanguageActivity.showAlert(EnterNumberPortActivity.this,
                                            getString(R.string.alert), response.optString("errmsg"));
                                }

                                @Override
                                public void ErrorResponse(int id, String error) {
                                    ChooseLanguageActivity.showAlert(EnterNumberPortActivity.this,
                                            getString(R.string.alert), error);
                                }
                            });
                } else {
                    // No result intent is set; the values are found in AppPreferences.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
