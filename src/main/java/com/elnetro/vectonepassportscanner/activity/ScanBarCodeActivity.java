/*
 * Scans CODE128 and QR barcodes with a ZBar camera view and forwards the scanned text as "iccid"
 * to ScannerBarCodeCompleteActivity, along with this activity's own extras. Resume starts the
 * camera and a 20-second timer together, and pause stops both. When the timer fires it stops the
 * camera and asks whether to enter the ICCID by hand. OK opens the same next screen with an empty
 * iccid and enterManually set to true; Cancel restarts the camera and the timer. The dialog is
 * kept in alertDialog so a later scan result or onDestroy can dismiss it.
 */
package com.elnetro.vectonepassportscanner.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elnetro.vectonepassportscanner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScanBarCodeActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler{

    private ZBarScannerView mScannerView;
    private Timer timer;
    private TimerTask manualEntryTask;
    private Button scanner_ok_btn;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view
        //code 128 (one dimension barcode)
        //qr code (two dimension barcode)
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // Only these two formats are decoded; any other barcode type is ignored by the scanner.
        formats.add(BarcodeFormat.CODE128);
        formats.add(BarcodeFormat.QRCODE);
        mScannerView.setFormats(formats);

        setContentView(mScannerView);                // Set the scanner view as the content view
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.ScanBarcode);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startScan();
    }

    /**
     * The handler is registered before scheduleTimer starts the camera, so the first decoded frame
     * already has a receiver.
     */
    private void startScan() {
        // Register ourselves as a handler for scan results.
        mScannerView.setResultHandler(this);
        scheduleTimer();                     // Starts the camera on resume
    }

    private void stopScan() {
        cancelTimer();
        mScannerView.stopCamera();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopScan();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.d("scanbaractivity"," scanbaractivity result "+rawResult.getContents()); // Prints scan results
        Log.d("scanbaractivity"," scanbaractivity result "+rawResult.getBarcodeFormat().getName()); // Prints the scan format (qrcode, pdf417 etc.)
        String iccid = rawResult.getContents();
        // A result with null contents is ignored and no screen is opened.
        if (iccid != null) {
            startBarCodeCompleteActivity(iccid);
        }
    }

    private void startBarCodeCompleteActivity(String iccid) {
        // A manual-entry dialog still on screen is dismissed first, so it does not remain over the
        // next activity.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        Intent intent = new Intent(ScanBarCodeActivity.this, ScannerBarCodeCompleteActivity.class);
        // Copies the incoming extras first, then overwrites iccid and enterManually with this
        // scan's values.
        intent.putExtras(getIntent());
        intent.putExtra("iccid", iccid);
        intent.putExtra("enterManually", false);
        startActivity(intent);
    }

    private void createTimerTask() {
        // A new task is built for every schedule, because a TimerTask that has been scheduled or
        // cancelled cannot be scheduled again.
        manualEntryTask = new TimerTask() {
            public void run() {
                Log.d("Timertask", "started");
                cancel(); // runs once; the timer and the camera are left to the UI thread
                // Timer tasks run on a background thread, so the camera and the dialog are handled
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        cancelTimer();
                        mScannerView.stopCamera();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarCodeActivity.this);
                        builder.setMessage(getString(R.string.enter_iccid_manually));
                        builder.setTitle(getString(R.string.ScanICCID));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                stopScan();
                                Intent intent = new Intent(ScanBarCodeActivity.this, ScannerBarCodeCompleteActivity.class);
                                intent.putExtras(getIntent());
                                intent.putExtra("iccid", "");
                                intent.putExtra("enterManually", true);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel gives a fresh camera session and another 20-second wait
                                // before the dialog returns.
                                scheduleTimer();
                            }
                        });
                        // Keeps the shown dialog so startBarCodeCompleteActivity and onDestroy can
                        // dismiss it.
                        alertDialog = builder.show();
                    }
                });
            }
        };
    }

    private void scheduleTimer() {
        // A new Timer is created every time, because a cancelled Timer accepts no further tasks.
        timer = new Timer();
        mScannerView.startCamera();
        createTimerTask();
        // The 100 ms period never applies, because the task cancels itself on its first run.
        timer.schedule(manualEntryTask, 1000 * 20, 100); // offer manual entry after 20 seconds
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Nulls timer after cancelling it, so a second call, such as from the OK button after the task
     * already cancelled the timer, does nothing more.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (manualEntryTask != null) {
            manualEntryTask.cancel();
        }
    }
}
