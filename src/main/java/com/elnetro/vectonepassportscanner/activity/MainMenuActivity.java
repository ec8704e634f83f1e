/*
 * Runs the app's main menu, which offers an ID scan or manual registration and re-applies the
 * stored language each time it is created. The scan button opens CaptureCameraActivity with
 * request code 1. When that returns RESULT_OK, onActivityResult reads the parsed document from the
 * DocumentReaderApi singleton and opens the registration form only if a nationality was read. The
 * manual button opens ScannerManualRegistrationActivity directly. Public static flags and a static
 * ViewClickListener are the state shared with other screens. onResume wipes the port-in values and
 * entered form details, so each return to the menu starts a new registration.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.DocumentReaderApi;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;
import com.elnetro.vectonepassportscanner.common.Utils;
import com.elnetro.vectonepassportscanner.common.ViewClickListener;
import com.elnetro.vectonepassportscanner.model.Data;
import com.elnetro.vectonepassportscanner.model.UserEnteredDetails;

/**
 * Static fields here are process-wide, so their values carry over between instances of this
 * activity and are visible to other classes.
 */
public class MainMenuActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only ever set to false in this class, both before and after a successful scan.
     */
    public static boolean isBelgium = false;
    /**
     * Gates startScannerActivity. It starts true, so the scanner opens unless other code clears
     * the flag.
     */
    public static boolean sIsInitialized = true;

    /**
     * Set to true when the user leaves the menu with Back.
     */
    public static boolean exitApp = false;
    /**
     * Reset to false on every onResume, so each visit to the menu begins with no method chosen.
     */
    public static boolean registrationMethodSelected = false;
    /**
     * The logout menu item calls logout() on this without a null check, so it has to be registered
     * through setViewClickListener before that item is used.
     */
    private static ViewClickListener viewClickListener;
    private Button scannIDBtn, manualRegisterBtn;
    private ProgressDialog progress;
    private String[] mLanguageCodeArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The locale is applied before setContentView so that the inflated layout and the
            // strings read below use the stored language. If that throws, LocaleHelper.onCreate is
            // used as the fallback.
            LocaleHelper.setLocale(MainMenuActivity.this, AppPreferences.instance().getLanguage());
            Log.d("apprep ", "language selected " + AppPreferences.instance().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            LocaleHelper.onCreate(MainMenuActivity.this);
            Log.d("apprep ", "language selected catch" + AppPreferences.instance().getLanguage());
        }
        setContentView(R.layout.activity_main_menu);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.Scan));
        }
        progress = new ProgressDialog(this);
        progress.setMessage("Checking Id.\nDon't press Back or Pause button.");
        progress.setCanceledOnTouchOutside(false);
        mLanguageCodeArray = getResources().getStringArray(R.array.activity_choose_languages_code);
        scannIDBtn = findViewById(R.id.activity_scanner_button);
        scannIDBtn.setText(getResources().getString(R.string.register));
        manualRegisterBtn = findViewById(R.id.activity_passport_button);
        manualRegisterBtn.setVisibility(View.VISIBLE);
        manualRegisterBtn.setText(getResources().getString(R.string.manualregister));
        scannIDBtn.setOnClickListener(MainMenuActivity.this);
        manualRegisterBtn.setOnClickListener(MainMenuActivity.this);
        AppPreferences.instance();

        if (!sIsInitialized) {
            Thread initializeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });

            initializeThread.start();
        }
    }

    public static void setViewClickListener(ViewClickListener viewClickListener) {
        MainMenuActivity.viewClickListener = viewClickListener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitApp = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the port-in ICCID and number and all user-entered fields whenever the menu comes
        // back to the front, so data from an earlier registration is not carried into the next
        // one.
        AppPreferences.instance().setPortInIccid("");
        AppPreferences.instance().setPortInNumber("");
        UserEnteredDetails.get_instance().clearAllFields();

        registrationMethodSelected = false;
        Log.d("apprep ", "language selected on resume " + AppPreferences.instance().getLanguage());
    }

    /**
     * Returns without feedback when sIsInitialized is false. A stored camera id of -1 means none
     * is set, so the extra is left out. Request code 1 is the value onActivityResult checks for.
     */
    private void startScannerActivity() {
        if (!sIsInitialized) {
            Log.d("documentreader", "mainmenu activity " + sIsInitialized);
            return;
        }
        Intent intent = new Intent(this, CaptureCameraActivity.class);
        int cameraId = AppPreferences.instance().getCameraID();
        if (cameraId != -1)
            intent.putExtra("CameraId", cameraId);

        this.startActivityForResult(intent, 1);
    }

    private void startPassportActivity() {
        Intent intent = new Intent(this, PassportActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results are handled, and only for request code 1 (the scan). The manual
        // registration result (code 2) causes no action here.
        if (resultCode == RESULT_OK) {
            if (null != intent && intent.getData() != null) {
                Log.d("dcoumentreader", "Uri onactivity result" + intent.getData() + "");
            }
            if (requestCode == 1) {
                isBelgium = false;
                // The scan result is read from the DocumentReaderApi singleton rather than from
                // the returned intent.
                Data mrzData = DocumentReaderApi.Instance().getResultData().getData();
                String idText = mrzData.getNumber();
                String countryType = mrzData.getNationality();
                // An empty nationality leaves the user on the menu without opening the form. A
                // non-empty one opens the form with "captured" set to true.
                if (!countryType.equals("")) {
                    isBelgium = false;
                    Log.d("mainmenu", "main menu idtext " + idText + "countryType " + countryType);
                    Intent formIntent = new Intent(MainMenuActivity.this, ScannerManualRegistrationActivity.class);
                    formIntent.putExtra("captured", true);
                    startActivity(formIntent);
                }
            }
        }
    }

    private void errorHandler(final String message) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        Utils.showDialog(MainMenuActivity.this, "Alert", message, "OK", "no", true, 0);
    }

    private void loadLicense() {
    }

    private void startManualRegistrationActivity() {
        final Intent intent;
        intent = new Intent(this, ScannerManualRegistrationActivity.class);
        // Clears the static scan results held by ScannerCompleteActivity before the form is opened
        // without a scan.
        ScannerCompleteActivity.mResultItems = null;
        startActivityForResult(intent, 2);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.activity_scanner_button:
                startScannerActivity();
                break;
            case R.id.activity_passport_button:
                startManualRegistrationActivity();
                break;
        }
    }

    private void startNumberPortInActivity() {
        Intent intent = new Intent(this, EnterNumberPortActivity.class);
        intent.putExtra("customerportin", true);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logging out resets the stored language to "en", hands control to the registered
        // listener, and closes the menu.
        if (id == R.id.log_out) {
            Log.d("main menu ", " main menu item on option selected");
            AppPreferences.instance().setLanguage("en");
            viewClickListener.logout();
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

}
