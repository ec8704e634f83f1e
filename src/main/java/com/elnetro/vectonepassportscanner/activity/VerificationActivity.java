/*
 * Collects one of two kinds of identity on a single screen, validates it, and sends it through
 * API_Request.verification. New users (type 3) give ICCID digits and a PUK code, and existing
 * users (type 1) give a country code plus mobile number. The radio group sets mUserType and swaps
 * which input layout is shown. The Next button builds a fresh VerificationDetails from the current
 * fields, runs isValid, checks connectivity, then shows the progress bar and blocks touches while
 * the request runs. On errcode 0 the response values and the submitted search value go into
 * AppPreferences and the user moves on to ScannerManualRegistrationActivity or PinActivity; every
 * other outcome ends in an alert.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;
import com.elnetro.vectonepassportscanner.common.NetworkConnectivity;
import com.elnetro.vectonepassportscanner.common.Utils;
import com.elnetro.vectonepassportscanner.model.VerificationDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends AppCompatActivity {

    private LinearLayout mNewUserLayout;
    private RelativeLayout mExistingUserLayout;
    private RadioGroup mVerificationType;
    private TextView mSubTitle;
    private EditText mIccidNo, mPukCodeEt, mMobileNumberEt;
    private TextView mIccidError, mPukCodeError, mMobileNoError, mobile_no_tv;
    private View mIccidView, mPukCodeView, mMobileNoView;
    private TextView mCountryCodeTv;
    private VerificationDetails mVerificationDetails;
    private ProgressBar mProgressBar;
    private ImageView mStep ;
    /**
     * Starts at 3, so a tap on Next before any radio change is handled as a new-user (ICCID and
     * PUK) request; 1 is the only other value assigned, for existing users, and the value is
     * copied into VerificationDetails as its validation type.
     */
    private int mUserType = 3;
    private TextView mNextBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored language is applied before the layout is set; if that throws,
        // LocaleHelper.onCreate is used instead so the screen still gets a locale.
        try {

            String language = AppPreferences.instance().getLanguage();
            LocaleHelper.setLocale(this, language);
            Log.d("apprep ", "language selected " + AppPreferences.instance().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            LocaleHelper.onCreate(this);
            Log.d("apprep ", "language selected catch" + AppPreferences.instance().getLanguage());
        }
        setContentView(R.layout.verification);

        // init binds every view field, so it must run before the listeners below, which read those
        // fields.
        init();

        mVerificationType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Switching mode changes both the request type and the visible layout, and the
                // helper methods also clear the other mode's input and errors.
                if (checkedId == R.id.existing_user_rb) {
                    mUserType = 1;
                    makeExistingUserLayoutVisible();
                } else if (checkedId == R.id.new_user_rb) {
                    mUserType = 3;
                    makeNewUserLayoutVisible();
                }
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new object per tap keeps values from an earlier attempt or the other mode out
                // of this request.
                mVerificationDetails = new VerificationDetails();

                if (mUserType == 3) {
                    //Need to send request for New User
                    mVerificationDetails.setValidationType(3);
                    mVerificationDetails.setmSearchValue(mIccidNo.getText().toString().trim());
                    mVerificationDetails.setnPukCode(mPukCodeEt.getText().toString().trim());
                } else if (mUserType == 1) {
                    mVerificationDetails.setValidationType(1);
                    // substring(1) drops the first character of the country code text before the
                    // number is appended, e.g. "+44" and "7123456789" give "447123456789".
                    mVerificationDetails.setmSearchValue(mCountryCodeTv.getText().toString().trim().substring(1) +
                            mMobileNumberEt.getText().toString().trim());
                }

                // Country and reseller id come from the logged-in session; isValid separately
                // rejects the request when the reseller id is empty.
                mVerificationDetails.setmCountry(AppPreferences.instance().getLoggedInCountry());
                mVerificationDetails.setmResellerId(AppPreferences.instance().getLoggedInResellerId());

                // isValid reads the validation type from mVerificationDetails, so it has to run
                // after the object is filled above.
                if (isValid()) {
                    //Need to send request
                    if (!NetworkConnectivity.checkConnection(VerificationActivity.this)) {
                        // With no connection only a dialog is shown and no request is sent.
                        Utils.showDialog(VerificationActivity.this,
                                getString(R.string.alert),
                                getString(R.string.no_internet),
                                getString(R.string.ok),
                                getString(R.string.cancel),
                                true, 0);
                    } else {
                        //Need to send  request
                        showProgress();

                        // showProgress has just disabled touches; both callbacks call hideProgress
                        // first so the window becomes usable again whatever the outcome.
                        API_Request.instance().verification(mVerificationDetails,
                                AppPreferences.instance().getLanguage(), new API_Response() {
                                    @Override
                                    public void HandleResponse(int id, JSONObject response) {
                                        hideProgress();
                                        try {

                                            // errcode 0 is the only case treated as success; any
                                            // other code shows the server's errmsg text.
                                            if (response != null && response.getInt("errcode") == 0) {
                                                // getString throws JSONException when the key is
                                                // absent, which lands in the catch below and shows
                                                // the exception text as an alert.
                                                String verifCode = response.getString("verif_code");
                                                if (verifCode != null)
                                                    AppPreferences.instance().setOtp(verifCode);

                                                // The submitted search value is stored as well, for
                                                // example the ICCID digits or the country code plus
                                                // number built above.
                                                AppPreferences.instance().setSearchValue(mVerificationDetails.getmSearchValue());

                                                if (response.getString("mobileno") != null)
                                                    AppPreferences.instance().setMobileNo(response.getString("mobileno").trim());

                                                //need to redirect next screen based on type
                                                if (mVerificationDetails.getValidationType() == 3) {
                                                    // need to redirect next screen
                                                    Intent mIntent = new Intent(VerificationActivity.this, ScannerManualRegistrationActivity.class);
                                                    // The next step number and the stored user type tell
                                                    // the following screens which flow this user is in.
                                                    mIntent.putExtra("nextStep", 24);
                                                    AppPreferences.instance().setUserType(3);
                                                    startActivity(mIntent);
                                                } else if (mVerificationDetails.getValidationType() == 1) {
                                                    // need to redirect next screen
                                                    Intent mIntent = new Intent(VerificationActivity.this, PinActivity.class);
                                                    if(mVerificationDetails.getValidationType() == 1)
                                                    mIntent.putExtra("mobileNo", mVerificationDetails.getmSearchValue());
                                                    // The user type is saved before the PIN screen
                                                    // starts, which also receives the full mobile number
                                                    // as an extra.
                                                    AppPreferences.instance().setUserType(1);
                                                    startActivity(mIntent);
                                                }

                                            } else {
                                                // The server's errmsg is shown as is; the user stays
                                                // on this screen to correct the input.
                                                ChooseLanguageActivity.showAlert(VerificationActivity.this, getString(R.string.alert),
                                                        response.getString("errmsg"));
                                            }
                                        } catch (JSONException e) {

                                            // Parsing failures do not crash the screen; the
                                            // exception text is shown in an alert instead.
                                            e.printStackTrace();
                                            ChooseLanguageActivity.showAlert(VerificationActivity.this,
                                                    getString(R.string.alert), e.toString());
                                        }
                                    }

                                    @Override
                                    public void ErrorResponse(int id, String error) {
                                        // Transport errors also restore touch input before the
                                        // alert appears.
                                        hideProgress();
                                        ChooseLanguageActivity.showAlert(VerificationActivity.this,
                                                getString(R.string.alert), error);
                                    }
                                });
                    }
                }
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply closes this screen without sending anything.
                finish();
            }
        });

    }

    /**
     * v1, v2 and v3 are the underline views for ICCID, PUK and mobile number; their background
     * color signals the error state set in isValid.
     */
    private void init() {
        mNewUserLayout = findViewById(R.id.new_user_layout);
        mExistingUserLayout = findViewById(R.id.existing_user_layout);
        mVerificationType = findViewById(R.id.verification_type_rg);
        mSubTitle = findViewById(R.id.sub_title);
        mIccidNo = findViewById(R.id.iccid_no);
        mPukCodeEt = findViewById(R.id.puk_code);
        mMobileNumberEt = findViewById(R.id.mobile_no);
        mCountryCodeTv = findViewById(R.id.country_code_tv);
        mProgressBar = findViewById(R.id.progress);
        mStep = findViewById(R.id.step);
        mobile_no_tv = findViewById(R.id.mobile_no_tv);
        mIccidError = findViewById(R.id.iccid_error);
        mPukCodeError = findViewById(R.id.puk_code_error);
        mMobileNoError = findViewById(R.id.mobile_no_error);
        mIccidView = findViewById(R.id.v1);
        mPukCodeView = findViewById(R.id.v2);
        mMobileNoView = findViewById(R.id.v3);
        mNextBtn = findViewById(R.id.next);

        // Only the mobile number field clears its error while the user types; ICCID and PUK errors
        // stay until the next Next tap or mode switch.
        mMobileNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label and underline turn colorPrimaryDark here while typing, whereas the
                // reset methods use colorPrimary.
                mobile_no_tv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                mMobileNoView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                mMobileNoError.setVisibility(View.GONE);
                mMobileNumberEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Shows the ICCID/PUK form, empties both fields and resets their error styling so nothing from
     * earlier input remains.
     */
    private void makeNewUserLayoutVisible() {
        mExistingUserLayout.setVisibility(View.GONE);
        mNewUserLayout.setVisibility(View.VISIBLE);
        mSubTitle.setText(getString(R.string.new_user_reg));
        mStep.setImageResource(R.drawable.ic_step1_of_4);

        mPukCodeEt.setText("");
        mIccidNo.setText("");

        mPukCodeError.setVisibility(View.GONE);
        setColor(mPukCodeView, getResources().getColor(R.color.colorPrimary));
        mIccidError.setVisibility(View.GONE);
        setColor(mIccidView, getResources().getColor(R.color.colorPrimary));

        hideAllErrorViews();
    }

    /**
     * Shows the mobile number form, empties the number and resets its error styling; the step
     * image differs from the new-user one.
     */
    private void makeExistingUserLayoutVisible() {
        mExistingUserLayout.setVisibility(View.VISIBLE);
        mNewUserLayout.setVisibility(View.GONE);
        mSubTitle.setText(getString(R.string.existing_user_verification));
        mStep.setImageResource(R.drawable.ic_step1_of_5);
        mMobileNumberEt.setText("");

        mMobileNoError.setVisibility(View.GONE);
        setColor(mMobileNoView, getResources().getColor(R.color.colorPrimary));

        hideAllErrorViews();
    }

    /**
     * FLAG_NOT_TOUCHABLE stops all touch input to the window, so fields and buttons cannot be
     * changed or tapped again while the request is pending.
     */
    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Must be called on every response path; otherwise the window stays untouchable.
     */
    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Every field for the chosen type is checked rather than stopping at the first failure, so all
     * errors show together; the result is false if any check fails.
     */
    private boolean isValid() {
        // Error styling from the previous attempt is cleared first, so only the current failures
        // are shown.
        hideAllErrorViews();
        boolean isVaild = true;

        // Empty or whitespace-only ICCID input fails here, so the length check below is only
        // reached for non-empty input.
        if (mVerificationDetails.getValidationType() == 3 && TextUtils
                .isEmpty(mIccidNo.getText().toString().trim())) {
            isVaild = false;
            mIccidError.setText(getString(R.string.iccid_alert));
            mIccidError.setVisibility(View.VISIBLE);
            setColor(mIccidView, getResources().getColor(R.color.error_color));
            mIccidNo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_user),
                    null, getResources().getDrawable(R.drawable.ic_error), null);
        }else if (mVerificationDetails.getValidationType() == 3 && mIccidNo.getText().toString().trim().length()!=4){
            isVaild = false;
            mIccidError.setText(getString(R.string.invalid_iccid));
            mIccidError.setVisibility(View.VISIBLE);
            setColor(mIccidView, getResources().getColor(R.color.error_color));
            mIccidNo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_user),
                    null, getResources().getDrawable(R.drawable.ic_error), null);
        }

        if (mVerificationDetails.getValidationType() == 3 && TextUtils
                .isEmpty(mPukCodeEt.getText().toString().trim())) {
            isVaild = false;
            mPukCodeError.setText(getString(R.string.enter_puk));
            mPukCodeError.setVisibility(View.VISIBLE);
            setColor(mPukCodeView, getResources().getColor(R.color.error_color));
            mPukCodeEt.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_error), null);
        } else if (mVerificationDetails.getValidationType()==3 && mPukCodeEt.getText().toString().trim().length()!=8 ) {
            isVaild = false;
            mPukCodeError.setText(getString(R.string.invalid_puk_code));
            mPukCodeError.setVisibility(View.VISIBLE);
            setColor(mPukCodeView, getResources().getColor(R.color.error_color));
            mPukCodeEt.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_error), null);
        }

        if (mVerificationDetails.getValidationType() == 1 && TextUtils
                .isEmpty(mMobileNumberEt.getText().toString().trim())) {
            isVaild = false;
            mMobileNoError.setText(getString(R.string.enter_mobile_no));
            mMobileNoError.setVisibility(View.VISIBLE);
            setColor(mMobileNoView, getResources().getColor(R.color.error_color));
            mMobileNumberEt.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_error), null);
        }else if (mVerificationDetails.getValidationType() == 1 && mMobileNumberEt
                .getText().toString().trim().length()<9) {
            isVaild = false;
            mMobileNoError.setText(getString(R.string.invalid_mobileno));
            mMobileNoError.setVisibility(View.VISIBLE);
            mobile_no_tv.
                    setTextColor(getResources().getColor(R.color.error_color));
            setColor(mMobileNoView, getResources().getColor(R.color.error_color));
            mMobileNumberEt.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_error), null);
        }

        // The reseller id check applies to both modes and shows an alert asking the user to log in
        // again.
        if (TextUtils.isEmpty(AppPreferences.instance().getLoggedInResellerId())) {
            isVaild = false;
            ChooseLanguageActivity.showAlert(VerificationActivity.this, getString(R.string.alert), "Please login again");
        }

        return isVaild;
    }

    /**
     * Returns all three fields to their normal look: messages hidden, underlines reset to
     * colorPrimary, and error icons removed.
     */
    private void hideAllErrorViews() {
        mPukCodeError.setVisibility(View.GONE);
        mIccidError.setVisibility(View.GONE);
        mMobileNoError.setVisibility(View.GONE);
        setColor(mPukCodeView, getResources().getColor(R.color.colorPrimary));
        setColor(mIccidView, getResources().getColor(R.color.colorPrimary));
        setColor(mMobileNoView, getResources().getColor(R.color.colorPrimary));
        mPukCodeEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mIccidNo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mMobileNumberEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * The underline views show the error state only through their background color.
     */
    private void setColor(View view, int color) {
        view.setBackgroundColor(color);
    }
}
