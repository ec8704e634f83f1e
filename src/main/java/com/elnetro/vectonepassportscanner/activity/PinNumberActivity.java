/*
 * Verifies a phone number by asking the server for a code, keeping the code it returns, and
 * comparing it with the four digits the user types. onCreate reads the "vmobilenumber" extra,
 * shows it in the prompt and requests the code; the resend button repeats the request. A text
 * watcher redraws four dot images on every change and, once four characters are entered, hides the
 * keyboard and validates. A match returns RESULT_OK and finishes; a mismatch shows a dialog that
 * clears the field and reopens the keyboard.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.KeyboardUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinNumberActivity extends Activity implements View.OnClickListener{

    private EditText mEditPinNumber;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points at this instance.
     */
    public static PinNumberActivity mInstance;
    private Button mResend, mSupport;
    /**
     * mStr_Pin holds the trimmed field text, refreshed on every text change and read by
     * introducePIN to pick how many dots to fill.
     */
    private String mAccessToken, mAccount_Id, mStr_Pin;
    private JSONObject mJsonObject;
    private JSONArray mJsonArray;
    private String TAG = PinNumberActivity.class.getSimpleName();
    private ProgressBar mProgressBar;
    private LinearLayout mProgressLinearLayout;
    private TextView mProgressText;
    private ImageView mImage1, mImage2, mImage3, mImage4;
    private Map<String, String> mParams;
    /**
     * Progress percentage for the lockout bar: startProgressBar adds 10 per tick, and
     * resetProgressBarHorizontal returns it to 0.
     */
    private int mTime = 0;
    /**
     * Squared and multiplied by 10000 in calculateMiliseconds to give the lockout length, so 0
     * attempts gives 0 ms and 2 attempts gives 40000 ms.
     */
    private int mAttempts = 0;
    private int mAttemptsCalls = 0;
    /**
     * Code returned by the server. It stays empty until a successful response arrives, and a
     * four-character entry can never equal the empty string.
     */
    private String otpNumber="";
    private String phonenumber="";
    public static boolean FreeCreditGiven;
    public static String FreeCreditAmount="";
    private TextView activity_pin_verification_message;

    private IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
    /**
     * mHideKeyBoard gates reopening the keyboard on taps and after dialogs, and also gates
     * re-enabling the resend button.
     */
    private boolean mHideKeyBoard = true, mCallmeforPIN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_number);
        mInstance = this;
        phonenumber = getIntent().getStringExtra("vmobilenumber").trim();
        activity_pin_verification_message = findViewById(R.id.activity_pin_verification_message);
        String message = getResources().getString(R.string.activity_pin_number)+" +"+phonenumber;
        activity_pin_verification_message.setText(message);

        mEditPinNumber = findViewById(R.id.activity_pin_number_edit_text);
        mResend = findViewById(R.id.activity_pin_number_resend_button);
        mResend.setOnClickListener(this);

        mProgressLinearLayout = findViewById(R.id.activity_pin_number_progress_linear_layout);
        mProgressBar = findViewById(R.id.activity_pin_number_progress_bar);
        mProgressText = findViewById(R.id.activity_pin_number_text_progress);
        mImage1 = findViewById(R.id.activity_pin_number_number_one);
        mImage2 = findViewById(R.id.activity_pin_number_number_two);
        mImage3 = findViewById(R.id.activity_pin_number_number_three);
        mImage4 = findViewById(R.id.activity_pin_number_number_four);

        if(phonenumber!=null){
            sendOtpToCustomer();
        }

        (mEditPinNumber).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the EditText itself rather than the callback's sequence and trims it, so
                // leading or trailing spaces do not count toward the four digits.
                mStr_Pin = mEditPinNumber.getText().toString().trim();
                introducePIN();
                // Validation fires only at exactly four characters; after a mismatch the field is
                // cleared, so the count starts again from zero.
                if (mStr_Pin.length() == 4) {
                    KeyboardUtils.hideSoftKeyboard(getApplicationContext(), mEditPinNumber);
                    // show the Validating PIN message
                    mStr_Pin = mEditPinNumber.getText().toString().trim();
                    mProgressText.setText(getString(R.string.activity_pin_number_validating_pin));
                    mProgressLinearLayout.setVisibility(View.VISIBLE);

                    ButtonVisibility(false);
                    validatePinNumber(mStr_Pin);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LinearLayout inputLayout=findViewById(R.id.activity_pin_verification_input_lay) ;
        // Tapping anywhere on the input row reopens the keyboard, but only while mHideKeyBoard is
        // true.
        inputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHideKeyBoard) {
                    KeyboardUtils.showSoftKeyboard(PinNumberActivity.this, mEditPinNumber);
                }
            }
        });

    }


    //send otp to customers with phone number
    private void sendOtpToCustomer() {
        // A successful callback hands the JSON to parseResponse; a transport error shows its text
        // in an alert and leaves otpNumber unchanged.
        API_Request.instance().Send_otp_to_customers(phonenumber, new API_Response() {
            @Override
            public void HandleResponse(int requestId, JSONObject response) {
                parseResponse(response);
            }
            @Override
            public void ErrorResponse(int requestId, String error) {
                ChooseLanguageActivity.showAlert(PinNumberActivity.this,getString(R.string.alert),error);
            }
        });
    }

    private void parseResponse(JSONObject response){
        try {
            Log.d("login","login activity started mResponse");
            // errcode arrives as a string and is parsed to an int. Zero stores verif_code as the
            // expected PIN, any other value shows errmsg, and a null response does nothing. A
            // non-numeric errcode raises NumberFormatException, which the second catch turns into
            // an alert.
            if ((response != null) && Integer.parseInt(response.getString("errcode"))==0) {
                otpNumber = response.getString("verif_code");
            } else if (response != null) {
                ChooseLanguageActivity.showAlert(PinNumberActivity.this, getString(R.string.alert), response.getString("errmsg"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ChooseLanguageActivity.showAlert(PinNumberActivity.this, getString(R.string.alert), e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ChooseLanguageActivity.showAlert(PinNumberActivity.this, getString(R.string.alert), e.toString());
        }
    }

    private void validatePinNumber(String pin) {
        // Compares the typed PIN with the stored server code as plain strings; no request is made
        // at this point.
        if (pin.equals(otpNumber)) {
            // Returns the launching intent unchanged as the result data, so the caller gets back
            // the extras it sent.
            setResult(RESULT_OK,getIntent());
            finish();
        } else {
            wrongPIN();
        }

    }

    /**
     * Hides the progress overlay and shows a dialog that cannot be cancelled, so the user must
     * press OK before typing again.
     */
    public void wrongPIN() {
        mProgressLinearLayout.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.Alert));
        builder.setMessage(getString(R.string.activity_pin_number_text_wrong_pin_dialog));
        builder.setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mEditPinNumber.setEnabled(true);
                // Clearing the text fires onTextChanged with length 0, and introducePIN then
                // resets all four dots to empty.
                mEditPinNumber.setText("");
                displayNumberKeyboardOnlyAfter();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Enables resend only when enable is true and mHideKeyBoard is also true; otherwise the button
     * keeps its current state.
     */
    private void ButtonVisibility(boolean enable) {
        if (enable && mHideKeyBoard) {
            mResend.setEnabled(enable);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_pin_number_resend_button:
                if(phonenumber!=null){
                    sendOtpToCustomer();
                }
                break;
            default:
                break;
        }
    }


    public void restart() {
        mEditPinNumber.setEnabled(true);
        mProgressText.setText("");
        mProgressLinearLayout.setVisibility(View.INVISIBLE);
        ButtonVisibility(true);
    }

    /**
     * Disables input and runs a countdown of calculateMiliseconds() with ticks at a tenth of that
     * length. For example, mAttempts = 2 gives 40000 ms with ticks every 4000 ms, each adding 10
     * to mTime; resetProgressBarHorizontal runs at the end.
     */
    public void startProgressBar() {
        mEditPinNumber.setEnabled(false);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(mTime);
        new CountDownTimer(calculateMiliseconds(), calculateMiliseconds() / 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTime += 10;
                mProgressBar.incrementProgressBy(mTime);
                mProgressBar.setProgress(mTime);
            }

            @Override
            public void onFinish() {
                resetProgressBarHorizontal();
            }
        }.start();
    }

    /**
     * Holds the bar at 100 for 500 ms, then zeroes mTime, re-enables and clears the field, and
     * reopens the keyboard.
     */
    public void resetProgressBarHorizontal() {
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                mProgressBar.setProgress(100);
            }

            @Override
            public void onFinish() {
                mTime = 0;
                mHideKeyBoard = true;
                displayNumberKeyboardOnlyAfter();
                mEditPinNumber.setEnabled(true);
                mProgressBar.setProgress(mTime);
                mEditPinNumber.setText("");

            }
        }.start();
    }

    public void displayNumberKeyboardOnlyAfter() {
        if (mHideKeyBoard) {
            KeyboardUtils.showSoftKeyboard(PinNumberActivity.this, mEditPinNumber);
        }
    }

    public int calculateMiliseconds() {
        int milliseconds = ((mAttempts * mAttempts) * 10000);
        return milliseconds;
    }

    /**
     * After 100 ms, turns the resend button's text dark gray.
     */
    public void flashEffect() {
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                mResend.setTextColor(ContextCompat.getColor(PinNumberActivity.this,
                        android.R.color.darker_gray));
            }
        }.start();
    }

    public void startCallMePIN() {
    }

    /**
     * Same squared formula as calculateMiliseconds, driven by mAttemptsCalls; for example, 3 calls
     * gives 90000 ms.
     */
    public int calculateMillisecondsCall() {
        int milliseconds = ((mAttemptsCalls * mAttemptsCalls) * 10000);
        return milliseconds;
    }

    /**
     * Seconds are the total seconds minus whole minutes. For example, 125000 ms gives 2 minutes
     * and 125 − 120 = 5, so " 2 m 5 s"; 45000 ms has 0 minutes and becomes " 45 s". Both forms
     * start with a space.
     */
    public String millisecondsToMinutesAndSeconds(long miliseconds) {
        String minuteSeconds = String.format(" %d m %d s",
                TimeUnit.MILLISECONDS.toMinutes(miliseconds),
                TimeUnit.MILLISECONDS.toSeconds(miliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(miliseconds)));
        if (TimeUnit.MILLISECONDS.toMinutes(miliseconds) == 0) {
            minuteSeconds = String.format(" %d s",
                    TimeUnit.MILLISECONDS.toSeconds(miliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(miliseconds)));
        }
        return minuteSeconds;
    }


    public void introducePIN() {

        // Lengths 0 to 4 fill that many images with the point drawable and the rest with the empty
        // one; any longer length leaves the images as they are.
        switch (mStr_Pin.length()) {
            case 0:
                mImage1.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                mImage2.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                mImage3.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                mImage4.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                break;
            case 1:
                mImage1.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage2.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                mImage3.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                mImage4.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                break;
            case 2:
                mImage1.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage2.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage3.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                mImage4.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                break;
            case 3:
                mImage1.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage2.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage3.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage4.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_empty));
                break;
            case 4:
                mImage1.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage2.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage3.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                mImage4.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pin_point));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"pin number activity on sms broadcast registered onresume");
        // Waits one second before showing the keyboard, posted to the thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftKeyboard(PinNumberActivity.this, mEditPinNumber);
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer instance, already stored in mInstance, from being wiped
        // when an older one is destroyed.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"pin number activity on sms broadcast registered onpause");
    }

    public void checkConnetion(){

    }
}
