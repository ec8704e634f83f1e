/*
 * Runs the registration form screen, where document holder details are either typed in or filled
 * by the document reader library from a live camera scan or a picked gallery image. Both sources
 * end in the shared completion callback. It may go on to read the document chip, then passes the
 * results to displayResults, which fills the fields, shows the document image and saves it to a
 * file whose path is kept in the static filePath. Two text watchers keep the date fields in
 * dd/MM/yyyy form, and Next runs validate before sending the details, photo path and next step to
 * the photo-capture screen. Scanning only works after onResume has prepared the database and
 * initialized the reader, and the form views are held in static fields so the static navigation
 * helpers can read them.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderInitCompletion;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.enums.eGraphicFieldType;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderTextField;
import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.DocumentReaderApi;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;
import com.elnetro.vectonepassportscanner.common.NetworkConnectivity;
import com.elnetro.vectonepassportscanner.common.RequestPermission;
import com.elnetro.vectonepassportscanner.common.Utils;
import com.elnetro.vectonepassportscanner.model.Data;
import com.elnetro.vectonepassportscanner.model.RegistrationDetails;
import com.elnetro.vectonepassportscanner.model.ResultData;
import com.elnetro.vectonepassportscanner.model.UserEnteredDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity behind the registration form. Several views and values are static, so they outlive this
 * instance; the public ones can be reached from other classes.
 */
public class ScannerManualRegistrationActivity extends AppCompatActivity
 {

    private static final String DO_RFID = "doRfid";
    private static final String MY_SHARED_PREFS = "MySharedPrefs";
    /**
     * Request code that onRequestPermissionsResult matches. The requests made by
     * mayRequestCameraAndStorage use REQUEST_CAMERA_AND_STORAGE instead, and that code falls
     * outside the switch.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 22;
    /**
     * Request code of the image chooser from createImageBrowsingRequest. onActivityResult
     * recognizes the picked image only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_BROWSE_PICTURE = 11;
    public static final int REQUEST_READ_CONTACTS = 0;
    /**
     * Static so that startEnterPortNumberActivity, startBarcodeActivity and the static showDialog
     * can read the form without an instance. onCreate binds them and onDestroy clears them.
     */
    private static TextView activity_edit_portin, activity_edit_portiniccid;
    private static EditText dobTxtview,expTxt;
    private static TextView nameTxt, idTxt, portinNumberTxt, portinIccidTxt,validFromTxt;
    /**
     * Set by setTxtField from DocumentReaderApi when this screen is opened with the captured
     * extra.
     */
    public static ResultData mResultItems;

    /**
     * Path of the saved document image. displayResults sets it, and onCreate clears it unless the
     * captured extra is true. Next hands it on as captured_photo and then sets it back to null, so
     * a later registration does not reuse it.
     */
    public static String filePath;
    /**
     * Bitmap decoded from filePath in setTxtField, sampled down by loadBitmap before it is shown.
     */
    private Bitmap mPhotoId = null;
    private ImageView scannerPhoto;
    private ScrollView scrollview;
    private TextView scan_doc;
    private ImageView capture_img;
    private Button scaniccidBtn;
    /**
     * Progress dialog shown while a gallery image is recognized. The shared completion dismisses
     * it when recognition completes.
     */
    private AlertDialog loadingDialog;
    /**
     * Document image from the last result. displayResults saves it at full size, then replaces
     * this reference with a copy 480 pixels high.
     */
    private Bitmap documentImage;


    private EditText docType, idEt;
    private TextView mFirstNameError, mLastNameError, mDobError, mDoeError, mDocIdError, mDocTypeError, mEmailError;
    private View mFirstNameView, mLastNameView, mDobView, mDoeView, mDocIdView, mDocTypeView, mEmailView;

    /**
     * Rebuilt from the fields on each Next tap. navigateToNextPage sends whatever object this last
     * held.
     */
    private RegistrationDetails mRegistrationDetails;
    private EditText lastNameET, emailET;
    private ImageView mStepIv;
    /**
     * Step code forwarded as the nextStep extra: 34 when the screen was opened with 24, 45 when
     * opened with 35, otherwise 0.
     */
    private int mNextStep;
    /**
     * Decides the label of scaniccidBtn and what scaniccidBtn and retryBtn do. onCreate sets it to
     * false.
     */
    private boolean photoTaken;
    private SharedPreferences sharedPreferences;
    /**
     * When true, a completed optical scan of a document with a chip page goes on to chip reading
     * before the results are shown.
     */
    private boolean doRfid;
    private ProgressDialog progress;
    /**
     * Index of the active reader scenario. It is found in onInitCompleted, and ScenarioAdapter
     * uses it to shade that row.
     */
    private int selectedPosition;
    private EditText mDOB;
    private Button retryBtn;
    /**
     * Request code passed with the permission request in mayRequestCameraAndStorage.
     */
    private final int REQUEST_CAMERA_AND_STORAGE = 200;

    // action: 1 = completed, 2 = cancelled, 3 = error
    private IDocumentReaderCompletion completion = new IDocumentReaderCompletion() {
        // Shared by the camera scanner started from scan_doc and by recognizeImage in
        // onActivityResult, so both paths fill the form the same way.
        @Override
        public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
            if (action == 1) {
                // loadingDialog is only created for gallery recognition, so the null and showing
                // checks let the camera path pass through untouched.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // read the chip when RFID is enabled and the document has one
                if (doRfid && results != null && results.chipPage != 0) {
                    // The chip is opened with the MRZ when one was read, otherwise with the CAN
                    // as a password. If neither is present, no setter runs and the RFID scenario
                    // keeps whatever it held before.
                    String mrz = results.getTextFieldValueByType(eVisualFieldType.FT_MRZ_STRINGS);
                    if (mrz != null && !mrz.isEmpty()) {
                        // Caret and newline characters are removed so the MRZ lines reach the chip
                        // reader as one unbroken string.
                        mrz = mrz.replace("^", "").replace("\n", "");
                        DocumentReader.Instance().rfidScenario().setMrz(mrz);
                        DocumentReader.Instance().rfidScenario().setPacePasswordType(1);
                    } else {
                        String password = results.getTextFieldValueByType(eVisualFieldType.FT_CARD_ACCESS_NUMBER);
                        if (password != null && !password.isEmpty()) {
                            DocumentReader.Instance().rfidScenario().setPassword(password);
                            DocumentReader.Instance().rfidScenario().setPacePasswordType(2);
                        }
                    }
                    // The chip results replace the optical ones. A finished or cancelled chip read
                    // shows rfidResults, while a chip error leaves the form as it was.
                    DocumentReader.Instance().startRFIDReader(ScannerManualRegistrationActivity.this, new IDocumentReaderCompletion() {
                        @Override
                        public void onCompleted(int rfidAction, DocumentReaderResults rfidResults, Throwable rfidError) {
                            if (rfidAction == 1 || rfidAction == 2) {
                                displayResults(rfidResults);
                            }
                        }
                    });
                } else {
                    // With no chip to read, or chip reading off, the optical results fill the form
                    // straight away.
                    displayResults(results);
                }
            } else if (action == 2) {
                // Cancel and error only log; the form and filePath stay as they were.
                Log.d("while scaning Error", "Scanning was cancelled");
            } else if (action == 3) {
                Log.d("while scaning Error", String.valueOf(error));
            }
        }
    };


    /**
     * Copies name, date of birth, expiry and idTxt into the UserEnteredDetails singleton and opens
     * the port-number screen. context must be this activity, since it is cast to it. onCreate must
     * have bound the static views, otherwise the reads throw.
     */
    private static void startEnterPortNumberActivity(Context context) {
        UserEnteredDetails userEnteredDetails = UserEnteredDetails.get_instance();
        userEnteredDetails.Idname = nameTxt.getText().toString().trim();
        userEnteredDetails.dob = dobTxtview.getText().toString().trim();
        userEnteredDetails.expdate = expTxt.getText().toString().trim();
        // Idno comes from idTxt, which onCreate binds to the view with id
        // activity_edit_account_surname_edit_text.
        userEnteredDetails.Idno = idTxt.getText().toString().trim();
        Intent intent = new Intent(context, EnterNumberPortActivity.class);
        ((ScannerManualRegistrationActivity) context).startActivity(intent);
    }

    /**
     * Makes the same copy into UserEnteredDetails as startEnterPortNumberActivity, then opens the
     * barcode screen. The same casting and binding rules hold.
     */
    private static void startBarcodeActivity(Context context) {
        UserEnteredDetails userEnteredDetails = UserEnteredDetails.get_instance();
        userEnteredDetails.Idname = nameTxt.getText().toString().trim();
        userEnteredDetails.dob = dobTxtview.getText().toString().trim();
        userEnteredDetails.expdate = expTxt.getText().toString().trim();
        userEnteredDetails.Idno = idTxt.getText().toString().trim();
        Intent intent = new Intent(context, ScanBarCodeActivity.class);
        ((ScannerManualRegistrationActivity) context).startActivity(intent);
    }


    /**
     * Shows a two-button dialog on act. The positive button copies the form and opens the
     * port-number screen; the negative one copies it and opens the barcode screen. The dialog is
     * already showing when it is returned, so the caller only needs the handle to dismiss it.
     */
    public static AlertDialog showDialog(final Context act, CharSequence title,
                                                CharSequence message, CharSequence buttonYes,
                                                CharSequence buttonNo, boolean cancelable,
                                                final int gotoActivity){
        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setMessage(message);

        System.out.println("GotoActivity value is: " + gotoActivity);
        builder.setPositiveButton(buttonYes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startEnterPortNumberActivity(act);

                    }
                });

        builder.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBarcodeActivity(act);
            }
        });


        AlertDialog alert = builder.show();

        return alert;

    }

    /**
     * Hides the soft keyboard for the window that holds view; a null view does nothing.
     */
    public static void closeKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean isEmailValid(String email) {
        // Basic Email Pattern. You change it based on your app

        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Sets the language before the layout is inflated and binds the views. It then attaches the
     * scan, date, navigation and document-type handlers, and finally reads the nextStep and
     * captured extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // this is used to set language selected. After a capture (MainMenuActivity) the form
            // keeps the frame it saved.
            if (!getIntent().getBooleanExtra("captured", false))
                filePath = null;
            LocaleHelper.setLocale(this, AppPreferences.instance().getLanguage());
            Log.d("apprep ", "language selected " + AppPreferences.instance().getLanguage());

        } catch (Exception e) {
            e.printStackTrace();
            // If applying the saved language fails, LocaleHelper.onCreate sets the locale instead
            // so the layout still inflates.
            LocaleHelper.onCreate(this);
            Log.d("apprep ", "language selected catch" + AppPreferences.instance().getLanguage());
        }

        setContentView(R.layout.activity_manual_registration);
        getSupportActionBar();
        // Progress dialog that neither back nor an outside touch can dismiss.
        progress = new ProgressDialog(this);
        progress.setMessage("Please wait");
       progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);


        mStepIv = findViewById(R.id.step);
        scaniccidBtn = findViewById(R.id.scaniccidBtn);
        scannerPhoto = findViewById(R.id.elnetro_logo);
        // nameTxt, dobTxtview, expTxt and idTxt are the static views that the static helpers read.
        nameTxt = findViewById(R.id.activity_edit_account_name_edit_text);
        idTxt = findViewById(R.id.activity_edit_account_surname_edit_text);
        // dobTxtview and mDOB are bound to the same view id, so both name one field.
        dobTxtview = findViewById(R.id.dob);
        mDOB = findViewById(R.id.dob);
        expTxt = findViewById(R.id.activity_edit_account_expdate_edit_text);
        portinNumberTxt = findViewById(R.id.activity_edit_account_portin_edit_text);
        portinIccidTxt = findViewById(R.id.activity_edit_account_portiniccid_edit_text);
        activity_edit_portin = findViewById(R.id.activity_edit_portin);
        activity_edit_portiniccid = findViewById(R.id.activity_edit_portiniccid);
        lastNameET = findViewById(R.id.lastname);
        emailET = findViewById(R.id.email);
        docType = findViewById(R.id.idtype);
        idEt = findViewById(R.id.id_no_et);

        // Port-in number and ICCID fields and their labels start hidden on this screen.
        activity_edit_portin.setVisibility(View.GONE);
                activity_edit_portiniccid.setVisibility(View.GONE);
                portinNumberTxt.setVisibility(View.GONE);
                portinIccidTxt.setVisibility(View.GONE);
        scan_doc = findViewById(R.id.scan_doc);
        capture_img = findViewById(R.id.capture_img);
        scrollview = findViewById(R.id.scrollview);

        // Scanning needs the permissions from mayRequestCameraAndStorage and a chosen document type. When
        // permissions are missing, this tap only triggers the request.
        scan_doc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mayRequestCameraAndStorage()) {
                    // A scan starts only once a document type is chosen. With none chosen,
                    // Utils.showDialog shows the document type alert instead.
                    if (!docType.getText().toString().equals(""))
                    {

                        // Results arrive through completion.
                        DocumentReader.Instance().showScanner(ScannerManualRegistrationActivity.this,completion);

                    } else {
                        Utils.showDialog(ScannerManualRegistrationActivity.this, getString(R.string.alert), getString(R.string.document_type), getString(R.string.ok), null, true, 0);
                    }
                }
            }
        });
        photoTaken = false;
        // photoTaken was just set to false, so this picks the take-photo label.
        if (!photoTaken) {
             scaniccidBtn.setText(R.string.takephoto);
        } else {
             scaniccidBtn.setText(R.string.ScanICCID);
        }


        // Error labels, and the underline views below, are reset by hideAllErrorViews and marked
        // by validate.
        mLastNameError = findViewById(R.id.lastname_error);
        mFirstNameError = findViewById(R.id.firstname_error);
        mEmailError = findViewById(R.id.emaild_error);
        mDobError = findViewById(R.id.dob_error);
        mDoeError = findViewById(R.id.doc_expiry_date_error);
        mDocIdError = findViewById(R.id.doc_id_error);
        mDocTypeError = findViewById(R.id.doc_type_error);

        mFirstNameView = findViewById(R.id.v1);
        mLastNameView = findViewById(R.id.v2);
        mDobView = findViewById(R.id.v3);
        mEmailView = findViewById(R.id.v4);
        mDocTypeView = findViewById(R.id.v5);
        mDocIdView = findViewById(R.id.v6);
        mDoeView = findViewById(R.id.v7);

        retryBtn = findViewById(R.id.retryBtn);

        // Keeps the date of birth shown as a DD/MM/YYYY mask filled with the digits typed so far.
        mDOB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // current holds the text this watcher last wrote. The equality test makes the
                // watcher ignore the onTextChanged fired by its own setText below, which would
                // otherwise recurse.
                if (!charSequence.toString().equals(current)) {

                    // The regex strips every character that is not a digit, dots included, so
                    // 12/MM/YYYY becomes 12.
                    String clean = charSequence.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = current.replaceAll("[^\\d.]|\\.", "");

                    int cl = clean.length();
                    int sel = cl;
                    // sel starts at the digit count and gains one for each slash already passed,
                    // at most two. With 1 digit the cursor sits at 1; with 2 digits it sits at 3,
                    // just after 12/. When a slash was deleted the digits stay the same as before,
                    // so sel then steps back one and the cursor lands before the slash.
                    for (int j = 2; j <= cl && j < 6; j += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a forward slash
                    if (clean.equals(cleanC)) sel--;

                    // Fewer than 8 digits are padded from the mask. For example 1 becomes
                    // 1DMMYYYY, and then 1D/MM/YYYY once the slashes are added.
                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int year  = Calendar.getInstance().get(Calendar.YEAR);
                        // With 8 or more digits only the first 8 count: day, month and a
                        // four-digit year.
                        int day  = Integer.parseInt(clean.substring(0,2));
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int enteredYear = Integer.parseInt(clean.substring(4,8));

                        // Month is forced into 1 to 12, so 00 becomes 01 and 13 becomes 12.
                        if (mon < 1) mon = 1;
                        else if (mon > 12) mon = 12;
                        // Day 1 is set first so that a day left in cal from earlier, such as 31,
                        // cannot roll a shorter month over before getActualMaximum is read.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon-1);
                        // Year is kept between 1900 and the current year, so 1850 becomes 1900 and
                        // a future year becomes the current one.
                        year = (enteredYear<1900)?1900:(enteredYear>year)?year:enteredYear;
                        cal.set(Calendar.YEAR, year);
                        // ^ first set year for the line below to work correctly
                        //with leap years - otherwise, date e.g. 29/02/2012
                        //would be automatically corrected to 28/02/2012

                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        // Day is capped to the month length and 00 becomes 01. For example
                        // 31022024 ends as 29022024, and 31022023 as 28022023.
                        clean = String.format("%02d%02d%02d", day == 0 ? 1 : day, mon, year);
                    }
                    try {
                        if (!clean.equals(""))
                            clean = String.format("%s/%s/%s", clean.substring(0, 2),
                                    clean.substring(2, 4),
                                    clean.substring(4, 8));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Deleting a slash from the empty mask DD/MM/YYYY leaves no digits before or
                    // after, so sel drops to -1 and is reset to 0. The next step caps it at the
                    // rebuilt text length, at most 10.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    mDOB.setText(current);
                    mDOB.setSelection(sel < current.length() ? sel : current.length());
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Keeps the expiry date field in the same DD/MM/YYYY mask, tracked through currentExp.
        expTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Same formatting as the date-of-birth watcher, with its own last text and the
                // shared cal, but the year is not clamped.
                if (!charSequence.toString().equals(currentExp)) {

                    String clean = charSequence.toString().replaceAll("[^\\d.]|\\.", "");
                    String cleanC = currentExp.replaceAll("[^\\d.]|\\.", "");

                    int cl = clean.length();
                    int sel = cl;
                    for (int j = 2; j <= cl && j < 6; j += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a forward slash
                    if (clean.equals(cleanC)) sel--;

                    if (clean.length() < 8){
                        clean = clean + ddmmyyyy.substring(clean.length());
                    }else{
                        //This part makes sure that when we finish entering numbers
                        //the date is correct, fixing it otherwise
                        int day  = Integer.parseInt(clean.substring(0,2));
                        int mon  = Integer.parseInt(clean.substring(2,4));
                        int enteredYear = Integer.parseInt(clean.substring(4,8));

                        if (mon < 1) mon = 1;
                        else if (mon > 12) mon = 12;
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, mon-1);
                        // The typed year is used as is, so any four-digit year stays. A date such
                        // as 29/02/2023 still drops to 28 because that year has no 29 February.
                        cal.set(Calendar.YEAR, enteredYear);
                        day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                        clean = String.format("%02d%02d%02d", day == 0 ? 1 : day, mon, enteredYear);
                    }
                    try {
                        if (!clean.equals(""))
                            clean = String.format("%s/%s/%s", clean.substring(0, 2),
                                    clean.substring(2, 4),
                                    clean.substring(4, 8));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sel = sel < 0 ? 0 : sel;
                    currentExp = clean;
                    expTxt.setText(currentExp);
                    expTxt.setSelection(sel < currentExp.length() ? sel : currentExp.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Builds the details from the trimmed field texts. Only if validate accepts them does it
        // open the photo-capture screen.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mRegistrationDetails = new RegistrationDetails();
                mRegistrationDetails.setmFirstName(nameTxt.getText().toString().trim());
                mRegistrationDetails.setmLastName(lastNameET.getText().toString().trim());
                mRegistrationDetails.setmIdType(docType.getText().toString().trim());
                mRegistrationDetails.setmDob(dobTxtview.getText().toString().trim());
                mRegistrationDetails.setmDoe(expTxt.getText().toString().trim());
                mRegistrationDetails.setmEmailId(emailET.getText().toString().trim());
                mRegistrationDetails.setmIdNo(idEt.getText().toString().trim());

                if (validate(mRegistrationDetails)) {
                    Intent i = new Intent(ScannerManualRegistrationActivity.this, CapturePhotoIdActivity.class);
                    i.putExtra("reg_details", mRegistrationDetails);
                    i.putExtra("captured_photo", filePath);
                    // Cleared after being put in the intent, so the path travels once with this
                    // registration.
                    filePath = null;
                    i.putExtra("nextStep", mNextStep);
                    startActivity(i);
                }
            }
        });
        // Closes the screen without keeping the entered values.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("back", "::::::::::::::;");
                finish();
            }
        });
        // Before a photo is taken this checks name, ID text and both dates, then opens the camera.
        // Once photoTaken is true it copies the form and opens the barcode screen instead.
        scaniccidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoTaken) {
                    startBarCodeActivity();
                } else if (validateFields(nameTxt.getText().toString().trim(), idTxt.getText().toString().trim(),
                        dobTxtview.getText().toString().trim(), expTxt.getText().toString().trim())) {
                    takePhoto();
                }
            }
        });
        // Without a photo this reopens the capture camera screen; after one it takes the photo
        // again.
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!photoTaken) {
                    retryScannerActivity();
                } else {
                    takePhoto();
                }
            }
        });
        // Offers seven localized document types. Any choice other than passport or ID clears the
        // expiry date and ID number; the comparison uses the strings of the current language.
        findViewById(R.id.idtype).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String options[] = {getString(R.string.passport), getString(R.string.id), getString(R.string.non_passport), getString(R.string.residence),
                        getString(R.string.eu_id), getString(R.string.driving_licence), getString(R.string.asylum_certificate)};
                AlertDialog.Builder builder = new AlertDialog.Builder(ScannerManualRegistrationActivity.this);
                builder.setTitle(getString(R.string.select_doc_type));
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Doc type", options[which]);
                        docType.setText(options[which]);

                        if (!options[which].equals(getString(R.string.passport)) && !options[which].equals(getString(R.string.id))) {
                            expTxt.setText("");
                            idEt.setText("");
                        }
                    }
                });
                builder.show();
            }
        });


        // nextStep 24 selects step 2 of 4 and 35 selects step 3 of 5. Any other value keeps the
        // layout's step image and leaves mNextStep at 0, which Next and navigateToNextPage forward
        // as it is.
        if (getIntent()!=null){
            if (getIntent().getIntExtra("nextStep",0)==24){

                mStepIv.setImageResource(R.drawable.ic_step2_of_4);
                mNextStep=34;
            }else if(getIntent().getIntExtra("nextStep",0)==35){
                mStepIv.setImageResource(R.drawable.ic_step3_of_5);
                mNextStep=45;
            }
        }
        // Runs after the date watchers are attached, so the dates setTxtField writes pass through
        // them.
        if (getIntent().getBooleanExtra("captured", false))
            setTxtField();

    }


     /**
      * Writes myCalendar into txtview as dd-MM-yyyy with the UK locale.
      */
     private void updateLabel(TextView txtview) {
         String myFormat = "dd-MM-yyyy";
         SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.UK);

         txtview.setText(sdf.format(myCalendar.getTime()));
     }

     /**
      * Shared by both date-set listeners, which each overwrite year, month and day before
      * formatting.
      */
     Calendar myCalendar = Calendar.getInstance();

    /**
     * Puts the picked date in myCalendar and writes it into the date of birth field. DatePicker
     * months start at 0 like Calendar.MONTH, so monthOfYear is stored as given.
     */
    final DatePickerDialog.OnDateSetListener onDobSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel(dobTxtview);
        }

    };



    /**
     * Same as onDobSetListener, but writes into the expiry field.
     */
    final DatePickerDialog.OnDateSetListener onExpDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel(expTxt);
        }

    };

     /**
      * Sets up the document reader when it is not ready. The license bytes are read from a raw
      * resource, and the Full database is prepared with its progress shown in the dialog title.
      * The reader is initialized only inside the prepare callback, so initialization never starts
      * before the database step has reported back.
      */
     @Override
    protected void onResume() {
        super.onResume();
        if (!DocumentReader.Instance().getDocumentReaderIsReady()) {
            // The Initializing dialog stays up until onInitCompleted dismisses it.
            final AlertDialog initDialog = showDialog("Initializing");
            InputStream is;
            try {
                is = getResources().openRawResource(R.raw.regula);
                // The license bytes go into a buffer sized by available(), and the init callback
                // uses that array.
                byte[] license = new byte[is.available()];
                is.read(license);
                DocumentReader.Instance().prepareDatabase(this, "Full", new IDocumentReaderPrepareCompletion() {
                    @Override
                    public void onPrepareProgressChanged(final int progress) {
                        initDialog.setTitle("Downloading database: " + progress + "%");
                    }

                    @Override
                    public void onPrepareCompleted(boolean status, Throwable error) {
                                // Initialization runs whether or not the database step succeeded;
                                // its own status decides the rest.
                                DocumentReader.Instance().initializeReader(ScannerManualRegistrationActivity.this, license, new IDocumentReaderInitCompletion() {
                                    @Override
                                    public void onInitCompleted(boolean status, Throwable error) {
                                        if (initDialog.isShowing())
                                            initDialog.dismiss();

                                        // The help animation is turned off whatever the init
                                        // status.
                                        DocumentReader.Instance().customization()
                                                .edit()
                                                .setShowHelpAnimation(false)
                                                .apply();

                                        // On success the date format is set and a default scenario
                                        // chosen; on failure the error is only logged.
                                        if (status) {
                                            String scenario = DocumentReader.Instance().processParams().
                                                    scenario;

                                            DocumentReader.Instance().processParams().dateFormat="dd-mm-yyyy";
                                            ArrayList<String> scenarioNames = new ArrayList<>();
                                            for (DocumentReaderScenario availableScenario : DocumentReader.Instance().availableScenarios)
                                                scenarioNames.add(availableScenario.name);
                                            // With no scenario set, the first available one is
                                            // chosen. An empty list would make get(0) throw inside
                                            // this callback.
                                            if (scenario == null|| scenario.isEmpty()) {
                                                scenario = scenarioNames.get(0);
                                                DocumentReader.Instance().processParams()
                                                        .scenario = scenario;
                                            }
                                            // The adapter serves here to look up the scenario
                                            // index. getPosition returns -1 when the name is not
                                            // in the list, and then no row is shaded.
                                            ScenarioAdapter adapter = new ScenarioAdapter(ScannerManualRegistrationActivity.this, android.R.layout.simple_list_item_1, scenarioNames);
                                            selectedPosition = 0;
                                            try {
                                                selectedPosition = adapter.getPosition(scenario);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        } else Log.d("RegistrationActivity", String.valueOf(error));
                                    }
                                });
                            }
                });
                // Closing the stream here does not affect the callbacks, which use the license
                // array already filled.
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows a non-cancelable dialog with the simple_dialog layout under title. The caller must
     * dismiss it, as onInitCompleted and the shared completion do.
     */
    @SuppressLint("InflateParams")
    private AlertDialog showDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.simple_dialog, null);
        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setCancelable(false);
        return builder.show();
    }

    /**
     * List adapter for scenario names that shades the row at selectedPosition.
     */
    class ScenarioAdapter extends ArrayAdapter<String> {

        public ScenarioAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            view = super.getView(position, view, parent);
            // Every row's background is set, not just the selected one, because a recycled view
            // keeps the colour from its last use.
            if (position == selectedPosition)
                view.setBackgroundColor(Color.LTGRAY);
            else
                view.setBackgroundColor(Color.TRANSPARENT);
            return view;
        }
    }

    /**
     * Fills name, surname, ID number and both dates from the results and shows the document image;
     * a null results does nothing. Dates go through the field watchers. With the reader date
     * format set to dd-mm-yyyy, a value such as 05-03-1990 is reduced to 05031990 and shown as
     * 05/03/1990.
     */
    private void displayResults(DocumentReaderResults results) {
            if (results != null) {
                String fname = results.getTextFieldValueByType(eVisualFieldType.FT_GIVEN_NAMES);

                String lname = results.getTextFieldValueByType(eVisualFieldType.FT_SURNAME);

                String dateofbirth = results.getTextFieldValueByType(eVisualFieldType.FT_DATE_OF_BIRTH);

                String expirydate = results.getTextFieldValueByType(eVisualFieldType.FT_DATE_OF_EXPIRY);

                String idpassport = results.getTextFieldValueByType(eVisualFieldType.FT_DOCUMENT_NUMBER);

                Log.d("expiredate",expirydate+"\n");
                Log.d("expiredate",dateofbirth+"\n");


                nameTxt.setText(fname);
                lastNameET.setText(lname);
                idEt.setText(idpassport);
                dobTxtview.setText(dateofbirth);
                expTxt.setText(expirydate);

                List<DocumentReaderTextField> list = null;
                if (results.textResult != null && results.textResult.fields != null)
                    list = results.textResult.fields;
                if (list != null) {
                    // Each text field value is only logged.
                    for (DocumentReaderTextField textField : list) {
                        String value = results.getTextFieldValueByType(textField.fieldType, textField.lcid);
                        Log.d("MainActivity", value + "\n");
                    }

                }
                // The portrait is shown first; a document image, when present, then takes its
                // place in the same view.
                Bitmap portrait = results.getGraphicFieldImageByType(eGraphicFieldType.GF_PORTRAIT);
                if (portrait != null) {

                    scannerPhoto.setVisibility(View.VISIBLE);
                    scannerPhoto.setImageBitmap(portrait);
                }
                    //get document image from result
                    documentImage = results.getGraphicFieldImageByType(eGraphicFieldType.GF_DOCUMENT_IMAGE);
                    if (documentImage != null) {
                        // Saved at full size before scaling, so the file keeps the original
                        // resolution.
                        filePath = saveBitmap(documentImage);
                        double aspectRatio = (double) documentImage.getWidth() / documentImage.getHeight();
                        // Scaled to 480 pixels high, keeping the aspect ratio. A 1200 by 800 image
                        // has ratio 1.5 and becomes 720 by 480.
                        documentImage = Bitmap.createScaledBitmap(documentImage, (int) (480 * aspectRatio), 480, false);
                        scannerPhoto.setVisibility(View.VISIBLE);
                        scannerPhoto.setImageBitmap(documentImage);
                    }

            }

    }

    /**
     * Opens a chooser for images with request code REQUEST_BROWSE_PICTURE. onActivityResult reads
     * only getData(), the single chosen URI.
     */
    private void createImageBrowsingRequest() {
        Intent selectImageIntent = new Intent();
        selectImageIntent.setType("image/*");
        selectImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        selectImageIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(selectImageIntent, "Select Picture"), REQUEST_BROWSE_PICTURE);
    }

    /**
     * Fills the form from the reader result held by DocumentReaderApi and shows the saved image.
     * It does so only when names and surname are non-empty and filePath is set. The image is
     * decoded by loadBitmap and shrunk again by scaleDown before display, and the view then
     * scrolls to the bottom.
     */
    private void setTxtField() {


        if (DocumentReaderApi.Instance().getResultData() != null) {
            mResultItems = DocumentReaderApi.Instance().getResultData();
            Data data = mResultItems.getData();
            if (!data.getNames().equals("") && !data.getSurname().equals("")&& filePath!=null) {
                System.out.println("filePathfilePath" + filePath);
                scannerPhoto.setVisibility(View.VISIBLE);
                mPhotoId = loadBitmap(filePath);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                mPhotoId.compress(Bitmap.CompressFormat.JPEG, 90, b);
                scannerPhoto.setImageBitmap(ScannerCompleteRegistrationActivity.scaleDown(mPhotoId, 780, true));
                scrollview.scrollTo(0, scrollview.getBottom());
                nameTxt.setText(data.getNames());
                lastNameET.setText(data.getSurname());
                idEt.setText(data.getNumber());
                    // Dates in the result are turned from MMddyy into dd/MM/yyyy by
                    // dateconveration before the watchers see them.
                    dobTxtview.setText(dateconveration(data.getDateOfBirth()));
                    mDOB.setText(dateconveration(data.getDateOfBirth()));
                    expTxt.setText(dateconveration(data.getExpirationDate()));

              }

        }

    }

     /**
      * Only a picked image with RESULT_OK is handled. It is decoded at around 1920 by 1080, and a
      * Processing image dialog is kept in loadingDialog for completion to dismiss. The image is
      * then recognized with the same completion as the camera scan. Results for other request
      * codes, such as the camera's 100 or the capture screen's 1, take no action here.
      */
     @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

              if (requestCode == REQUEST_BROWSE_PICTURE) {
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    Bitmap bmp = getBitmap(uri, 1920, 1080);
                    loadingDialog = showDialog("Processing image");
                    DocumentReader.Instance().recognizeImage(bmp, completion);
                }
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the size to pick a sample size, and the second
     * decodes the pixels. The stream is opened again because the first pass has consumed it.
     */
    private Bitmap getBitmap(Uri uri, int reqWidth, int reqHeight) {
        ContentResolver resolver = getContentResolver();
        InputStream is = null;
        try {
            is = resolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        try {
            is = resolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * Returns the largest power of two that keeps both half dimensions above the request. For a
     * 4000 by 3000 image and a 1920 by 1080 request, the halves are 2000 and 1500. At 1 both
     * exceed the request, so the size doubles to 2. At 2, 750 is under 1080, so 2 is returned and
     * the image decodes at 2000 by 1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both outcomes of request 22 call takePhoto, which goes through
        // RequestPermission.mayRequestCameraAndStorage again.
        switch (requestCode) {
            // Only code 22 is handled; other request codes, including REQUEST_CAMERA_AND_STORAGE,
            // match no case.
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();

                } else {
                    takePhoto();
                }
        }
    }

    /**
     * This method will executed when any of the option menu items has been clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

   

    // Take picture from user camera

    private void takePhoto() {
        // Proceeds only when RequestPermission reports the permissions in place and the device has
        // a camera. An empty MediaStore entry is then inserted and its URI kept in
        // ScannerCompleteActivity.selectedImage, where the camera app writes the full photo.
        // Request code 100 is used.
        RequestPermission p = RequestPermission.get_instance();
        if (p.mayRequestCameraAndStorage(ScannerManualRegistrationActivity.this)) {
            if (getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                ScannerCompleteActivity.selectedImage = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent
                        .putExtra(MediaStore.EXTRA_OUTPUT, ScannerCompleteActivity.selectedImage);
                startActivityForResult(cameraIntent, 100);
            }
        }
    }
    


    /**
     * Returns true only when camera, read storage and write storage are all granted, or at once
     * before Android M. Otherwise, when the system says a rationale is due, it shows a dialog that
     * leads to the app settings page; if not, it requests the missing permissions. In both cases
     * it returns false, so the caller acts on a later tap.
     */
    private boolean mayRequestCameraAndStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }


        String[] permissionsList = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String permissionCamera = Manifest.permission.CAMERA;
        String permissionExternal = Manifest.permission.READ_EXTERNAL_STORAGE;
        String permissionWriteExternal = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasCamera = checkSelfPermission(permissionCamera);
        int hasExternalRead = checkSelfPermission(permissionExternal);
        int hasExternalWrite = checkSelfPermission(permissionWriteExternal);
        StringBuffer sb = new StringBuffer();

        List<String> permissionList = new ArrayList<>();
        if (hasCamera != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
            sb.append("Camera,");


        }
        if (hasExternalWrite != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
        if (hasExternalRead != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        }

        if (!permissionList.isEmpty()) {
            boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            boolean showWriteRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean showReadRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (showRationale || showWriteRationale || showReadRationale) {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.permission_alert)).setMessage(getString(R.string.permission_nedd_takephoto));
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @TargetApi(23)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The settings page is chosen by the fixed package name in the URI.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.elnetro.vectonepassportscanner")));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();


            } else {
                String[] permissionStringList = permissionList.toArray(new String[permissionList.size()]);
                requestPermissions(permissionStringList, REQUEST_CAMERA_AND_STORAGE);


            }

            return false;
        }

        return true;
    }





    /**
     * Instance version of startBarcodeActivity: copies the form into UserEnteredDetails and opens
     * the barcode screen.
     */
    private void startBarCodeActivity() {
        UserEnteredDetails userEnteredDetails = UserEnteredDetails.get_instance();
        userEnteredDetails.Idname = nameTxt.getText().toString().trim();
        userEnteredDetails.dob = dobTxtview.getText().toString().trim();
        userEnteredDetails.expdate = expTxt.getText().toString().trim();
        userEnteredDetails.Idno = idTxt.getText().toString().trim();
        Intent intent = new Intent(ScannerManualRegistrationActivity.this, ScanBarCodeActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the capture camera screen only when MainMenuActivity reports the reader initialized;
     * otherwise it just logs. A saved camera id of -1 means none was chosen, so no CameraId extra
     * is sent.
     */
    private void retryScannerActivity() {
        if (!MainMenuActivity.sIsInitialized) {
            Log.d("documentreader", "mainmenu activity " + MainMenuActivity.sIsInitialized);
        } else {
            Intent intent = new Intent(ScannerManualRegistrationActivity.this, CaptureCameraActivity.class);
            int cameraId = AppPreferences.instance().getCameraID();
            if (cameraId != -1){
                intent.putExtra("CameraId", cameraId);
            }
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Hides all error labels and puts back the plain icons and primary-colour underlines, so each
     * validate run starts from an unmarked form.
     */
    private void hideAllErrorViews() {

        mFirstNameError.setVisibility(View.GONE);
        mLastNameError.setVisibility(View.GONE);
        mDoeError.setVisibility(View.GONE);
        mDobError.setVisibility(View.GONE);
        mDocIdError.setVisibility(View.GONE);
        mDocTypeError.setVisibility(View.GONE);
        mEmailError.setVisibility(View.GONE);

        nameTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_user), null, null, null);
        expTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, null, null);
        docType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_id), null, null, null);
        mDOB.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, null, null);
        lastNameET.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_user), null, null, null);
        idEt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_id_no), null, null, null);
        emailET.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_email), null, null, null);

        setColor(mFirstNameView, getResources().getColor(R.color.colorPrimary));
        setColor(mLastNameView, getResources().getColor(R.color.colorPrimary));
        setColor(mDocIdView, getResources().getColor(R.color.colorPrimary));
        setColor(mDocTypeView, getResources().getColor(R.color.colorPrimary));
        setColor(mEmailView, getResources().getColor(R.color.colorPrimary));
        setColor(mDoeView, getResources().getColor(R.color.colorPrimary));
        setColor(mDobView, getResources().getColor(R.color.colorPrimary));

    }

    private void setColor(View v, int color) {
        v.setBackgroundColor(color);
    }


    /**
     * Checks every field without stopping at the first problem, so all errors show at once.
     * Returns true only if none is found.
     */
    private boolean validate(RegistrationDetails details) {
        hideAllErrorViews();
        boolean valid = true;

        String date_DOB_Entered = dobTxtview.getText().toString().trim();
        String date_DOE_Entered = expTxt.getText().toString().trim();

        Log.d("Date_DOB_entered", date_DOB_Entered);
        Date dobDate, expiryDate;

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // Both dates are parsed as dd/MM/yyyy; if either fails, both fall back to the current
        // time.
        try {
            dobDate = dateFormat.parse(date_DOB_Entered);
            expiryDate = dateFormat.parse(date_DOE_Entered);
            Log.d("Date_DOB", dobDate.getTime() + "  " + dobDate);
        } catch (ParseException e) {
            dobDate = new Date();
            expiryDate = new Date();
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(details.getmFirstName())) {
            mFirstNameError.setText(getString(R.string.name_alert));
            mFirstNameError.setVisibility(View.VISIBLE);
            // Each failed check shows its label, adds the error icon on the right of the field and
            // turns its underline to the error colour.
            nameTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_user), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mFirstNameView, getResources().getColor(R.color.error_color));
            valid = false;
        }

        if (TextUtils.isEmpty(details.getmLastName())) {
            mLastNameError.setText(getString(R.string.last_name_alert));
            mLastNameError.setVisibility(View.VISIBLE);
            lastNameET.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_user), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mLastNameView, getResources().getColor(R.color.error_color));
            valid = false;
        }

        Log.d("Date_today", new Date().getTime() + " " + dateFormat.format(new Date()));
        Log.d("Date_Result", (dobDate.getTime() >
                new Date().getTime()) + "");

        // An empty date of birth, a wrong format and a future date each give a different message.
        if (TextUtils.isEmpty(details.getmDob())) {
            mDobError.setText(getString(R.string.dob_alert));
            mDobError.setVisibility(View.VISIBLE);
            mDOB.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mDobView, getResources().getColor(R.color.error_color));
            valid = false;
        } else {
            // A partly typed date such as 1D/MM/YYYY fails this pattern and gets the format error.
            if (!details.getmDob().matches("([0-9]{2})/([0-9]{2})/([0-9]{4})")) {
                mDobError.setText(getString(R.string.valid_dob_alert));
                mDobError.setVisibility(View.VISIBLE);
                mDOB.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, getResources().getDrawable(R.drawable.ic_error), null);
                setColor(mDobView, getResources().getColor(R.color.error_color));
                valid = false;
            } else if (dobDate.getTime() > new Date().getTime()) {
                mDobError.setText(getString(R.string.valid_dob_alert1));
                mDobError.setVisibility(View.VISIBLE);
                mDOB.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, getResources().getDrawable(R.drawable.ic_error), null);
                setColor(mDobView, getResources().getColor(R.color.error_color));
                valid = false;
            }
        }


        if (TextUtils.isEmpty(details.getmEmailId())) {
            mEmailError.setText(getString(R.string.email_alert));
            mEmailError.setVisibility(View.VISIBLE);
            emailET.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_email), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mEmailView, getResources().getColor(R.color.error_color));
            valid = false;
        } else {
            if (!(isEmailValid(details.getmEmailId()))) {
                mEmailError.setText(getString(R.string.invalid_email_alert));
                mEmailError.setVisibility(View.VISIBLE);
                emailET.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_email), null, getResources().getDrawable(R.drawable.ic_error), null);
                setColor(mEmailView, getResources().getColor(R.color.error_color));
                valid = false;
            }
        }

        if (TextUtils.isEmpty(details.getmIdType())) {
            mDocTypeError.setText(getString(R.string.doc_type_alert));
            mDocTypeError.setVisibility(View.VISIBLE);
            docType.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_id), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mDocTypeView, getResources().getColor(R.color.error_color));
            valid = false;
        }
        if (TextUtils.isEmpty(details.getmIdNo())) {
            mDocIdError.setText(getString(R.string.id_alert));
            mDocIdError.setVisibility(View.VISIBLE);
            idEt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_id_no), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mDocIdView, getResources().getColor(R.color.error_color));
            valid = false;
        }

        // Expiry goes through the same three stages: empty, format, then already past.
        if (TextUtils.isEmpty(details.getmDoe())) {
            mDoeError.setText(getString(R.string.exp_date_alert));
            mDoeError.setVisibility(View.VISIBLE);
            expTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, getResources().getDrawable(R.drawable.ic_error), null);
            setColor(mDoeView, getResources().getColor(R.color.error_color));
            valid = false;
        } else {
            if (!details.getmDoe().matches("([0-9]{2})/([0-9]{2})/([0-9]{4})")) {
                mDoeError.setText(getString(R.string.valid_exp_date_alert));
                mDoeError.setVisibility(View.VISIBLE);
                expTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, getResources().getDrawable(R.drawable.ic_error), null);
                setColor(mDoeView, getResources().getColor(R.color.error_color));
                valid = false;
            } else if (expiryDate.getTime() < new Date().getTime()) {
                mDoeError.setText(getString(R.string.valid_exp_date_alert));
                mDoeError.setVisibility(View.VISIBLE);
                expTxt.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dob), null, getResources().getDrawable(R.drawable.ic_error), null);
                setColor(mDoeView, getResources().getColor(R.color.error_color));
                valid = false;
            }
        }


        return valid;
    }

    /**
     * Checks name, ID text, date of birth and expiry date in that order. It shows one alert for
     * the first empty value and returns false. enteredIdNo receives the idTxt text and
     * enteredExpiry the expiry date.
     */
    private boolean validateFields(String enteredName, String enteredIdNo, String enteredDob, String enteredExpiry) {
        if (TextUtils.isEmpty(enteredName)) {
            ChooseLanguageActivity.showAlert(ScannerManualRegistrationActivity.this, getString(R.string.alert), getString(R.string.name_alert));
            return false;
        }
        if (TextUtils.isEmpty(enteredIdNo)) {
            ChooseLanguageActivity.showAlert(ScannerManualRegistrationActivity.this, getString(R.string.alert), getString(R.string.id_alert));
            return false;
        }
        if (TextUtils.isEmpty(enteredDob)) {
            ChooseLanguageActivity.showAlert(ScannerManualRegistrationActivity.this, getString(R.string.alert), getString(R.string.dob_alert));
            return false;
        }
        if (TextUtils.isEmpty(enteredExpiry)) {
            ChooseLanguageActivity.showAlert(ScannerManualRegistrationActivity.this, getString(R.string.alert), getString(R.string.exp_date_alert));
            return false;
        }
        return true;

    }

    /**
     * Shows a non-cancelable alert whose OK button closes it and starts takePhoto. Errors while
     * building the alert are only printed.
     */
    public void showAlertTakeCustomerId(Context context, String titleSb, String message) {
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(titleSb);
            builder.setMessage(message);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    takePhoto();
                }
            });
            builder.create().show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same extras as Next to the completion screen and closes this one. Unlike Next, it
     * leaves filePath set.
     */
    private void navigateToNextPage(String strStep24) {
        Intent i = new Intent(ScannerManualRegistrationActivity.this,ScannerCompleteRegistrationActivity.class);
        i.putExtra("reg_details", mRegistrationDetails);
        i.putExtra("captured_photo", filePath);
        i.putExtra("nextStep", mNextStep);
        startActivity(i);
        finish();
    }



    /**
     * Stops with an alert when there is no connection. Otherwise it picks the stored mobile number
     * for user type 3, or the stored search value as contract number for user type 1, each into a
     * local variable.
     */
    private void mrzscanner() {
        String mobileno = "", contractNo = "";
       
        if (!NetworkConnectivity.checkConnection(ScannerManualRegistrationActivity.this)) {
            ChooseLanguageActivity.showAlert(ScannerManualRegistrationActivity.this, getString(R.string.alert), getString(R.string.no_internet));
            return;
        }


        if (AppPreferences.instance().getUserType() == 3) {
            mobileno = AppPreferences.instance().getMobileNo();
            contractNo = "";
         

        } else if (AppPreferences.instance().getUserType() == 1) {

            contractNo = AppPreferences.instance().getSearchValue();
            mobileno="";
       

        }




    }


    /**
     * current and currentExp are the last texts written by the date-of-birth and the expiry
     * watcher, ddmmyyyy is the mask used to pad incomplete input, and cal is shared by both
     * watchers for month-length checks.
     */
    String current = "";
    String currentExp = "";
    String ddmmyyyy = "DDMMYYYY";
    Calendar cal = Calendar.getInstance();


    /**
     * Parses datefirst as MMddyy and rewrites it as dd/MM/yyyy, so 031590 becomes 15/03/1990. Text
     * that does not parse is returned unchanged. Two-digit years resolve within the
     * SimpleDateFormat window of 80 years back to 20 years ahead of now.
     */
    public static String dateconveration(String datefirst) {
        Date date = null;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");


        try {
            date = new SimpleDateFormat("MMddyy").parse(datefirst);
            datefirst = format.format(date);
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }

        return datefirst;
    }

   
   
    /**
     * A new instance can run onCreate before the old one is destroyed, for example on a
     * configuration change. Comparing with this screen's own view keeps the old instance from
     * clearing the new instance's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static views are let go when they are this screen's own.
        if (nameTxt == findViewById(R.id.activity_edit_account_name_edit_text)) {
            activity_edit_portin = activity_edit_portiniccid = null;
            dobTxtview = expTxt = null;
            nameTxt = idTxt = portinNumberTxt = portinIccidTxt = validFromTxt = null;
        }
    }

    /**
     * Decodes at one eighth of each dimension, then stretches the result to 512 by 512 without
     * keeping the aspect ratio. If the file cannot be decoded, decodeFile gives null,
     * createScaledBitmap throws, and null is returned.
     */
    public Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 8;
        try {
            return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, options), 512, 512, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Offers try again, which opens Cameraactivity, or cancel, which only closes the alert; the
     * message shown is the unable_to_information string.
     */
    public void showAlertmrz(Context context, String titleSb, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(titleSb);
            builder.setMessage(getResources().getString(R.string.unable_to_information));
            builder.setPositiveButton(getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(ScannerManualRegistrationActivity.this, Cameraactivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // saves the bitmap as a JPEG in the app's private files folder and returns its path
    private String saveBitmap(Bitmap bitmap) {
        // The file name embeds the Date text of now, so two saves within the same second share a
        // name and the later one overwrites the earlier. The path is returned even when writing
        // fails.
        String path = new File(getFilesDir(), "BLG_"
                + Calendar.getInstance().getTime() + " _.jpg").getAbsolutePath();
        try {
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }
}
