/*
 * Lets the user pick the app language once, then hands off to LoginActivity. If a language was
 * chosen before, onCreate starts login straight away. Otherwise it fills a spinner whose adapter
 * adds a placeholder row at position 0, so each real row sits one place after its code in the
 * language code array. A user pick stores the choice, applies that code as the locale and starts
 * login; every exit path runs through finishDownActivity.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.adapter.NothingSelectedSpinnerAdapter;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;
import com.elnetro.vectonepassportscanner.common.Utils;

public class ChooseLanguageActivity extends AppCompatActivity {
    /**
     * Setting the adapter makes the spinner report its initial placeholder selection once; this
     * flag lets that first callback pass without acting on it.
     */
    Boolean mInitialSelectionDone =false;
    private String mDeviceId;
    private String mIcciId;
    private String mSimCountryIso;
    private String mSimCountryCode;
    private String mSimSerialNumber;
    private boolean mFirstTime = false;
    private String mAutoLoginParams;


    private String[] mLanguageCodeArray;
    private Spinner mSpinner;
    private String TAG = ChooseLanguageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        if(AppPreferences.instance().getIsLanguageSelected())
        {
            // finish() does not stop onCreate, so the spinner setup below still runs before the
            // activity closes.
            startLoginActivity();
        }
        mSpinner = findViewById(R.id.activity_choose_language_spinner);
        ArrayAdapter<CharSequence> languageAdapter = ArrayAdapter.createFromResource(ChooseLanguageActivity.this,
                R.array.activity_choose_languages,
                R.layout.custom_spinner_item);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLanguageCodeArray = getResources().getStringArray(R.array.activity_choose_languages_code);

        //Setting the ArrayAdapter data on the Spinner
        mSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                languageAdapter,
                R.layout.custom_spinner_item,
                ChooseLanguageActivity.this));
        mSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d("choosela","go to menu function called");
                        // Stored on every callback, including the automatic first one, where
                        // position 0 stores -1.
                        AppPreferences.instance().setSelectedLanguage(position - 1);
                        // Only the second and later callbacks come from the user, so only they
                        // mark a language as chosen and leave the screen.
                        if(mInitialSelectionDone) {
                            AppPreferences.instance().setLanguageIsselected(true);
                            goToMenu(position);
                            mInitialSelectionDone =true;
                        }
                        mInitialSelectionDone =true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );
    }


    public void goToMenu(int position) {
        try{
            // Spinner position 1 maps to code index 0, as the placeholder shifts every row by one.
            // If the lookup or setLocale throws, LocaleHelper.onCreate runs instead and login
            // still starts.
            LocaleHelper.setLocale(ChooseLanguageActivity.this,mLanguageCodeArray[position-1]);
            AppPreferences.instance().setLanguage(mLanguageCodeArray[position - 1]);

        } catch (Exception e) {
            e.printStackTrace();
            LocaleHelper.onCreate(ChooseLanguageActivity.this);
        }

        startLoginActivity();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishDownActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishDownActivity();
    }

    private void startLoginActivity() {
        // Finishing right after the start keeps this screen off the back stack, so back from login
        // does not return here.
        startActivity(new Intent(ChooseLanguageActivity.this, LoginActivity.class));
        finishDownActivity();
    }

    public void finishDownActivity() {

        finish();
    }

    /**
     * Shows a dialog with the given title and message and an OK label taken from string resources.
     */
    public static void showAlert(Context context, String title, String message) {
        Utils.showDialog(context, title, message, context.getString(R.string.ok), null, true, 0);
    }

}
