/*
 * Applies the stored language before inflating the layout, then sends the trimmed reseller id and
 * the password as typed. A reply with errcode 0 stores the act id, the reseller id, the country
 * and the login flag, opens the main menu and finishes the login screen. Any other reply shows
 * errmsg, and a transport failure shows the no-internet message.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;

import org.json.JSONObject;

/** The reseller signs in; the login, act id, reseller id and country are kept for the registrations. */
public class LoginActivity extends AppCompatActivity {

    private EditText mResellerId, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout's strings inflate in the chosen language.
        LocaleHelper.setLocale(this, AppPreferences.instance().getLanguage());
        setContentView(R.layout.activity_login);
        mResellerId = findViewById(R.id.activity_login_reseller_id);
        mPassword = findViewById(R.id.activity_login_password);
        findViewById(R.id.activity_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the reseller id is trimmed; the password is sent exactly as typed.
                API_Request.instance().Send_Login_Details(mResellerId.getText().toString().trim(),
                        mPassword.getText().toString(), new API_Response() {
                            @Override
                            public void HandleResponse(int id, JSONObject response) {
                                // A missing errcode reads as -1, so only an explicit 0 counts as a
                                // successful login.
                                if (response.optInt("errcode", -1) != 0) {
                                    ChooseLanguageActivity.showAlert(LoginActivity.this, getString(R.string.alert),
                                            response.optString("errmsg"));
                                    return;
                                }
                                AppPreferences preferences = AppPreferences.instance();
                                preferences.setActId(response.optString("act_id"));
                                // The reseller id is read again from the field, not from the
                                // response.
                                preferences.setLoggedInResellerId(mResellerId.getText().toString().trim());
                                preferences.setLoggedInCountry(response.optString("country"));
                                // The login flag is written after the other details, so a stored
                                // login always comes with its act id, reseller id and country.
                                preferences.setLoginStatus(true);
                                startActivity(new Intent(LoginActivity.this, MainMenuActivity.class));
                                // Finishing here keeps Back from returning to the login form.
                                finish();
                            }

                            @Override
                            public void ErrorResponse(int id, String error) {
                                // Every transport error shows the same no-internet message and
                                // drops the error text.
                                ChooseLanguageActivity.showAlert(LoginActivity.this, getString(R.string.alert),
                                        getString(R.string.no_internet));
                            }
                        });
            }
        });
    }
}
