/*
 * Verifies a four-digit code for a mobile number taken from the "mobileNo" intent extra. Typed
 * text goes into a hidden field, and a TextWatcher mirrors each character into one of four digit
 * boxes. Once four characters are present, or when Next is tapped, the text is compared with the
 * OTP and expiry time stored in AppPreferences. A match opens ScannerManualRegistrationActivity
 * with nextStep 35. A 30-second CountDownTimer drives the circular progress view; when it ends,
 * the resend option appears. Resending calls validateSimDetails and stores the returned
 * verify_code as the new OTP. AppPreferences holds the code being checked, and the progress
 * counter is shared between the timer and the resend handler.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.CircleCountDownView;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.KeyboardUtils;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;

import org.json.JSONObject;

public class PinActivity extends AppCompatActivity {

    private ImageView back_event;
    private TextView titleText;
    private TextView otp_label;
    private LinearLayout mInputNumber_lay;
    private TextView mEditPinNumber;
    private TextView mDigit1, mDigit2, mDigit3, mDigit4;
    private View view1, view2, view3, view4;
    private TextView next_tv;

    /**
     * Trimmed contents of the hidden input field, refreshed on every text change and used by both
     * the automatic check and the Next button.
     */
    private String mStr_Pin;
    /**
     * Never changed in this class, so tapping the input area always shows the soft keyboard.
     */
    private boolean mHideKeyBoard = true;
    private String mobileNo;
    private TextView resend_otp;
    protected CircleCountDownView countDownView;

    private IntentFilter intentFilter;
    private LinearLayout resendlayout;
    private LinearLayout otp_progress;
    /**
     * Reassigned by each startTimer call. It is cancelled on a successful automatic match and in
     * onDestroy.
     */
    CountDownTimer countDownTimer; //30secs
    /**
     * Tick counter passed to the progress view against a maximum of 30. It is set back to 1 before
     * each startTimer call, so every countdown fills the circle from the start.
     */
    int progress;

    private String TAG = PinActivity.class.getSimpleName();

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otpscreen);
        // Clears the static file path held by ScannerManualRegistrationActivity each time this
        // screen is created.
        ScannerManualRegistrationActivity.filePath = null;

        try {
            LocaleHelper.setLocale(PinActivity.this, AppPreferences.instance().getLanguage());
            Log.d("apprep ", "language selected " + AppPreferences.instance().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            LocaleHelper.onCreate(PinActivity.this);
            Log.d("apprep ", "language selected catch" + AppPreferences.instance().getLanguage());
        }

        // init must run before startTimer and the resend listener, because both use otp_label and
        // the digit views that init looks up.
        init();
        /*----------------------------Receiver for OTP auto retrieval--------------------------------------------------------*/

        intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);

        // Starts the SMS Retriever. Both task listeners below only log the outcome.
        SmsRetrieverClient client = SmsRetriever.getClient(this /* context */);

        Task<Void> task = client.startSmsRetriever();

        // Listen for success/failure of the start Task.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "Successfully started retriever");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "Failed to start retriever");
            }
        });
        /*----------------------------------------------------------------------------------------------------------------*/

        countDownView = findViewById(R.id.circle_count_down_view);
        resend_otp = findViewById(R.id.resend_otp);
        resendlayout = findViewById(R.id.resend_pin);
        otp_progress = findViewById(R.id.otp_progress);

        // Starts the first countdown as soon as the screen opens.
        progress = 1;
        startTimer();

        resend_otp.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {


                // Resetting the boxes and the hidden field returns the screen to the empty state.
                // Clearing the field fires the TextWatcher, which sets mStr_Pin to "" and calls
                // introducePIN.
                mDigit1.setText("");
                mDigit2.setText("");
                mDigit3.setText("");
                mDigit4.setText("");

                mEditPinNumber.setText("");

                mDigit1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                mDigit2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                mDigit3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                mDigit4.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                view1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                view2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                view3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                view4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                otp_label.setTextColor(getResources().getColor(R.color.colorBlack));
                otp_label.setText(getResources().getString(R.string.verification_code) + " " + "+" + mobileNo);

                // The request is asynchronous. The stored OTP is only replaced when a successful
                // response arrives, so a code typed before then is checked against the previous
                // one.
                resendOtp(mobileNo);

                // Restarts the countdown from 1, hides the resend option and shows the progress
                // view again.
                progress = 1;
                startTimer();
                resendlayout.setVisibility(View.GONE);
                otp_progress.setVisibility(View.VISIBLE);

            }
        });


        try {
            mInputNumber_lay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHideKeyBoard) {
                        KeyboardUtils.showSoftKeyboard(PinActivity.this, mEditPinNumber);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startTimer() {

        // Runs for 30000 ms and ticks about every 1000 ms. Each tick draws the current count and
        // then increments it, so the circle advances roughly one step per second toward 30.
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownView.setProgress(progress, 30);
                progress++;
            }

            @Override
            public void onFinish() {
                countDownView.setProgress(progress, 30);
                // When the time runs out, the progress view is swapped for the resend layout and
                // the label changes to the code-received message.
                otp_progress.setVisibility(View.GONE);
                resendlayout.setVisibility(View.VISIBLE);

                otp_label.setTextColor(getResources().getColor(R.color.colorBlack));
                otp_label.setText(getResources().getString(R.string.otp_recived));
            }
        }.start();

    }


    public void init() {
        // mobileNo is set only when the extra is present. It is shown after a "+" in the label and
        // sent again by resendOtp.
        if (getIntent() != null && getIntent().getStringExtra("mobileNo") != null) {
            mobileNo = getIntent().getStringExtra("mobileNo");
        }

        mDigit1 = findViewById(R.id.activity_pin_number_number_one);
        mDigit2 = findViewById(R.id.activity_pin_number_number_two);
        mDigit3 = findViewById(R.id.activity_pin_number_number_three);
        mDigit4 = findViewById(R.id.activity_pin_number_number_four);

        back_event = findViewById(R.id.back_event);
        back_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onFinish directly only runs its view changes (showing the resend layout)
                // before closing. The timer itself is cancelled in onDestroy.
                countDownTimer.onFinish();
                finish();
            }
        });

        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4 = findViewById(R.id.view4);


        next_tv = findViewById(R.id.next_tv);
        otp_label = findViewById(R.id.otp_label);
        otp_label.setTextColor(getResources().getColor(R.color.colorBlack));
        otp_label.setText(getResources().getString(R.string.verification_code) + " " + "+" + mobileNo);

        mInputNumber_lay = findViewById(R.id.activity_pin_verification_input_lay);
        mEditPinNumber = findViewById(R.id.activity_pin_number_edit_text);

        mEditPinNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                // Each edit re-reads the trimmed text and redraws the boxes. At exactly four
                // characters, the keyboard is hidden and the code is checked automatically. For
                // example, with "1234" stored and unexpired, typing 1, 12, 123, 1234 navigates on
                // the fourth character. A wrong four-digit code does nothing here until Next is
                // tapped.
                mStr_Pin = mEditPinNumber.getText().toString().trim();
                introducePIN();
                if (mStr_Pin.length() == 4) {
                    KeyboardUtils.hideSoftKeyboard(getApplicationContext(), mEditPinNumber);
                    mStr_Pin = mEditPinNumber.getText().toString().trim();


                    Log.d("1111expiry", AppPreferences.instance().getExpiryTime() > System.currentTimeMillis() ? "true" : "false");


                    // Both conditions must hold: the text equals the stored OTP, and the stored
                    // expiry, in epoch milliseconds, is still after the current time. A correct
                    // code after its expiry is rejected.
                    if (AppPreferences.instance().getOtp().equals(mStr_Pin) && AppPreferences.instance().getExpiryTime() > System.currentTimeMillis()) {
                        countDownTimer.cancel();
                        Intent intent = new Intent(PinActivity.this, ScannerManualRegistrationActivity.class);
                        intent.putExtra("nextStep", 35);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        next_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same check at any length. On failure, the boxes, underlines and label
                // turn red and show the invalid-code message. The next keystroke's introducePIN
                // restores the normal colors.
                if (AppPreferences.instance().getOtp().equals(mStr_Pin) && AppPreferences.instance().getExpiryTime() > System.currentTimeMillis()) {
                    Intent intent = new Intent(PinActivity.this, ScannerManualRegistrationActivity.class);
                    intent.putExtra("nextStep", 35);
                    startActivity(intent);
                    finish();
                }else{
                    mDigit1.setTextColor(getResources().getColor(R.color.bpRed));
                    mDigit2.setTextColor(getResources().getColor(R.color.bpRed));
                    mDigit3.setTextColor(getResources().getColor(R.color.bpRed));
                    mDigit4.setTextColor(getResources().getColor(R.color.bpRed));

                    otp_label.setTextColor(getResources().getColor(R.color.bpRed));

                    view1.setBackgroundColor(getResources().getColor(R.color.bpRed));
                    view2.setBackgroundColor(getResources().getColor(R.color.bpRed));
                    view3.setBackgroundColor(getResources().getColor(R.color.bpRed));
                    view4.setBackgroundColor(getResources().getColor(R.color.bpRed));

                    otp_label.setText(getResources().getString(R.string.invaild_verfication));

                }
            }
        });


    }

    /**
     * Resets colors and the label on every call, which clears any red error state. It then fills
     * the boxes from mStr_Pin by its length. For example, "12" puts 1 and 2 in the first two boxes
     * and blanks the rest. Lengths outside 0–4 match no case, so the boxes keep their previous
     * text.
     */
    public void introducePIN() {

        mDigit1.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        mDigit2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        mDigit3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        mDigit4.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

        view1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        view2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        view3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        view4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        otp_label.setTextColor(getResources().getColor(R.color.colorBlack));
        otp_label.setText(getResources().getString(R.string.verification_code) + " " + "+" + mobileNo);

        int length = mStr_Pin.length();

        switch (length) {
            case 0:
                mDigit1.setText("");
                mDigit2.setText("");
                mDigit3.setText("");
                mDigit4.setText("");
                break;
            case 1:
                mDigit1.setText(String.valueOf(mStr_Pin.charAt(0)));
                mDigit2.setText("");
                mDigit3.setText("");
                mDigit4.setText("");
                break;
            case 2:
                mDigit1.setText(String.valueOf(mStr_Pin.charAt(0)));
                mDigit2.setText(String.valueOf(mStr_Pin.charAt(1)));
                mDigit3.setText("");
                mDigit4.setText("");
                break;
            case 3:
                mDigit1.setText(String.valueOf(mStr_Pin.charAt(0)));
                mDigit2.setText(String.valueOf(mStr_Pin.charAt(1)));
                mDigit3.setText(String.valueOf(mStr_Pin.charAt(2)));
                mDigit4.setText("");
                break;
            case 4:
                mDigit1.setText(String.valueOf(mStr_Pin.charAt(0)));
                mDigit2.setText(String.valueOf(mStr_Pin.charAt(1)));
                mDigit3.setText(String.valueOf(mStr_Pin.charAt(2)));
                mDigit4.setText(String.valueOf(mStr_Pin.charAt(3)));
                break;
        }
    }

    /**
     * Handles four cases. An errcode of 0 stores the trimmed verify_code as the OTP to check. Any
     * other errcode shows errmsg as both a toast and an alert. A JSON parsing exception shows its
     * text in an alert. A null response is ignored, and a transport error from ErrorResponse is
     * shown in an alert.
     */
    private void resendOtp(String mobileNo) {
        API_Request.instance().validateSimDetails(mobileNo, new API_Response() {
            @Override
            public void HandleResponse(int request, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getInt("errcode") == 0) {
                            String verifyCode = response.getString("verify_code").trim();
                            AppPreferences.instance().setOtp(verifyCode);
                        } else {
                            Toast.makeText(PinActivity.this, response.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            ChooseLanguageActivity.showAlert(PinActivity.this,
                                    getString(R.string.alert),
                                    response.getString("errmsg"));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ChooseLanguageActivity.showAlert(PinActivity.this,
                                getString(R.string.alert),
                                e.toString());
                    }


                }

            }

            @Override
            public void ErrorResponse(int request, String error) {
                ChooseLanguageActivity.showAlert(PinActivity.this,
                        getString(R.string.alert),
                        error);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating views after the activity is gone. The timer is always
        // created in onCreate, so it exists here.
        countDownTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button behaves like the back arrow: it runs the timer's
            // finish-time view changes and closes the screen.
            case android.R.id.home:
                countDownTimer.onFinish();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
