/*
 * Shows the result of a document scan and leads the user through the next capture steps. On
 * creation it fills the name, number, birth and expiry fields from the result held by
 * DocumentReaderApi. The photoTaken flag decides what the two buttons do: first the main button
 * captures a photo (request 100) into a new MediaStore entry, then it opens ScanBarCodeActivity.
 * Request 1 returns from a document rescan and refills the fields, and request 3 reveals the
 * port-in rows from AppPreferences. The image URI, path, bitmap and scan result are kept in static
 * fields.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.DocumentReaderApi;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;
import com.elnetro.vectonepassportscanner.common.RequestPermission;
import com.elnetro.vectonepassportscanner.common.Utils;
import com.elnetro.vectonepassportscanner.model.Data;
import com.elnetro.vectonepassportscanner.model.ResultData;

import java.io.IOException;

public class ScannerCompleteActivity extends AppCompatActivity {

    private Button scaniccidBtn, retryBtn, takePhotoBtn, enter_port_btn;
    private TextView nameTxt, idTxt, dobTxt,
            expTxt, validFromTxt, portinNumberTxt, portinIccidTxt, activity_edit_portin, activity_edit_portiniccid;
    /**
     * Drives both buttons. While false, the main button takes a photo and retry rescans the
     * document. Once true, the main button scans the ICCID barcode and retry retakes the photo. It
     * becomes true only when a photo result arrives.
     */
    private boolean photoTaken;
    private ImageView scannerPhoto;

    public static final int countryFieldType = 1;
    public static final int idFieldType = 2;
    private static final int expFieldType = 3;
    private static final int dobFieldType = 5;
    private static final int nameFieldType = 25;

    /**
     * Static so the capture URI set in takePhoto is still there when onActivityResult reads it.
     * picturePath is filled from the MediaStore DATA column of that URI.
     */
    public static String picturePath = "";
    public static Uri selectedImage;
    public static Bitmap photo;


    public static ResultData mResultItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before setContentView so the layout inflates with that
        // locale's strings. If it throws, LocaleHelper.onCreate is used instead.
        try {
            LocaleHelper.setLocale(this, AppPreferences.instance().getLanguage());
            Log.d("apprep ", "language selected " + AppPreferences.instance().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            LocaleHelper.onCreate(this);
            Log.d("apprep ", "language selected catch" + AppPreferences.instance().getLanguage());
        }
        setContentView(R.layout.activity_scanner_complete);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.Captured);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        scaniccidBtn = findViewById(R.id.scaniccidBtn);
        scannerPhoto=findViewById(R.id.elnetro_logo);

        nameTxt = findViewById(R.id.activity_edit_account_name_edit_text);
        idTxt = findViewById(R.id.activity_edit_account_surname_edit_text);
        dobTxt = findViewById(R.id.activity_edit_account_dob_edit_text);
        expTxt = findViewById(R.id.activity_edit_account_expdate_edit_text);

        portinNumberTxt = findViewById(R.id.activity_edit_account_portin_edit_text);
        portinIccidTxt = findViewById(R.id.activity_edit_account_portiniccid_edit_text);

        activity_edit_portin = findViewById(R.id.activity_edit_portin);
        activity_edit_portiniccid = findViewById(R.id.activity_edit_portiniccid);

        // Port-in labels and values stay hidden until a request-3 result fills them.
        activity_edit_portin.setVisibility(View.GONE);
        activity_edit_portiniccid.setVisibility(View.GONE);
        portinNumberTxt.setVisibility(View.GONE);
        portinIccidTxt.setVisibility(View.GONE);
        //check photo taken and change button text
        photoTaken = false;
        // A fresh screen starts without a photo, so the button is labelled for taking one.
        if (!photoTaken)
            scaniccidBtn.setText(R.string.takephoto);
        else
            scaniccidBtn.setText(R.string.ScanICCID);

        retryBtn = findViewById(R.id.retryBtn);


        scaniccidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoTaken) {
                    startBarCodeActivity();
                } else
                    takePhoto();
            }
        });

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a photo, retry throws away the whole scan: it clears the fields and the
                // stored result and restarts document capture. After a photo, it only retakes the
                // picture.
                if (!photoTaken) {
                    nameTxt.setText("");
                    dobTxt.setText("");
                    idTxt.setText("");
                    expTxt.setText("");
                    DocumentReaderApi.Instance().clearResultData();
                    retryScannerActivity();
                } else {
                    takePhoto();
                }
            }
        });

        // DocumentReaderApi must already hold a result, since setTxtField reads getData() from it
        // straight away.
        setTxtField();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than RESULT_OK, such as a cancelled camera, leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                try {
                    // Reads the full-size image that the camera wrote to the URI created in
                    // takePhoto. If it can't be read, the method returns and photoTaken stays
                    // false.
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // Looks up the file path behind the content URI through the DATA column, so the
                // matching MediaStore row can be deleted below while the decoded bitmap stays in
                // memory.
                String[] projection = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(projection[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();

                /** Delete the captured photo from the media store */
                try {
                    // A failed delete is only logged, because the bitmap is already loaded and the
                    // flow goes on.
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", new String[]{picturePath});
                }catch (Exception e){
                    e.printStackTrace();
                }
                scannerPhoto.setVisibility(View.VISIBLE);
                // Only a copy resized through Utils.getResizedBitmap with 780 is displayed. The
                // full-size bitmap stays in the static photo field.
                scannerPhoto.setImageBitmap(Utils.getResizedBitmap(photo, 780));
                // Flipping the flag moves the main button to ICCID scanning and turns retry into a
                // photo retake.
                photoTaken = true;

                scaniccidBtn.setText(R.string.ScanICCID);
                Log.d("scanerco", "photo taken " + photo.getWidth() + " " + photo.getHeight() + picturePath);
            }
            if (requestCode == 3) {
                // The port-in number and ICCID are read back from AppPreferences, not from the
                // returned intent, and then their labels and values are made visible.
                portinNumberTxt.setText(AppPreferences.instance().getPortInNumber());
                portinIccidTxt.setText(AppPreferences.instance().getPortInIccid());

                activity_edit_portin.setVisibility(View.VISIBLE);
                activity_edit_portiniccid.setVisibility(View.VISIBLE);
                portinNumberTxt.setVisibility(View.VISIBLE);
                portinIccidTxt.setVisibility(View.VISIBLE);
            }

            if (requestCode == 1) {
             // Request 1 comes from retryScannerActivity, so the new scan result replaces what the
             // fields show.
             setTxtField();
            }
        }
    }

    /**
     * Copies the current DocumentReaderApi result into the static mResultItems and shows the
     * names, the document number (in idTxt) and the birth and expiry dates. Both dates pass
     * through Utils.convertToCorrectFormat.
     */
    private void setTxtField() {
        mResultItems = DocumentReaderApi.Instance().getResultData();
        Data data = mResultItems.getData();
        Log.d("scannercomplete", mResultItems.getMrz() + " mResultItems fieldtype ");

        nameTxt.setText(data.getNames());
        dobTxt.setText(Utils.convertToCorrectFormat(data.getDateOfBirth()));
        idTxt.setText(data.getNumber());
        expTxt.setText(Utils.convertToCorrectFormat( data.getExpirationDate()));


    }


    private  void takePhoto() {

        // Returns early whenever mayRequestCameraAndStorage returns false. For request code 0,
        // onRequestPermissionsResult calls this method again.
        if (!RequestPermission.get_instance().mayRequestCameraAndStorage(this /*activity*/)) {
            return;
        }

        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            // An empty MediaStore entry is inserted first so the camera app writes the full-size
            // picture to its URI through EXTRA_OUTPUT. The URI is kept in selectedImage for
            // onActivityResult.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            selectedImage = this.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
            startActivityForResult(i, 100);
        } else {
            Toast.makeText(this.getApplication(), "Camera not supported",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request code 0, takePhoto runs again once the permission dialog closes, whichever
        // answer was given.
        if (requestCode == 0) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                takePhoto();
            }
        }
    }

    private static void startEnterPortNumberActivity(Context context){
        // The cast means the context passed in must be a ScannerCompleteActivity; any other
        // context throws ClassCastException.
        ScannerCompleteActivity activity = (ScannerCompleteActivity) context;
        Intent intent = new Intent(activity, EnterNumberPortActivity.class);
        activity.startActivity(intent);
    }

    private static void startBarcodeActivity(Context context){
        ScannerCompleteActivity activity = (ScannerCompleteActivity) context;
        Intent intent = new Intent(activity, ScanBarCodeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Builds and shows a two-button dialog. Yes opens EnterNumberPortActivity and no opens
     * ScanBarCodeActivity, both through helpers that cast act to ScannerCompleteActivity.
     * gotoActivity is only printed, and the buttons' targets are fixed.
     */
    public static AlertDialog showDialog(final Context act, CharSequence title, CharSequence message,
                                         CharSequence buttonYes, CharSequence buttonNo,
                                         boolean cancelable, int gotoActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setMessage(message);
        System.out.println("GotoActivity value is: " + gotoActivity);
        builder.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startEnterPortNumberActivity(act);
            }
        });

        builder.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startBarcodeActivity(act);
            }
        });

        AlertDialog alert = builder.show();
        return alert;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startBarCodeActivity() {
        startActivity(new Intent(this, ScanBarCodeActivity.class));
    }

    private void retryScannerActivity() {
        // Does nothing until MainMenuActivity.sIsInitialized is true, so document capture starts
        // only after that flag is set.
        if (!MainMenuActivity.sIsInitialized) {
            Log.d("documentreader", "mainmenu activity " + MainMenuActivity.sIsInitialized);
            return;
        }

        int cameraId = 0;

        Intent intent = new Intent(this, CaptureCameraActivity.class);
        cameraId = AppPreferences.instance().getCameraID();
        // A stored value of -1 means no camera was saved, so no CameraId extra is sent.
        if (cameraId != -1)
            intent.putExtra("CameraId", cameraId);

        // Started for result with code 1 so that onActivityResult refreshes the fields from the
        // new scan.
        startActivityForResult(intent, 1);
    }
}
