/*
 * Runs the chip-reading screen: it locks orientation, attaches a UI-less RfidFragment that does
 * the actual reading, and drives the prompt, animation, progress and result views from that
 * fragment's callbacks. Reading takes one of two paths. In the phone path, NfcAdapter foreground
 * dispatch delivers ACTION_TECH_DISCOVERED intents with an IsoDep tag. In the external-reader
 * path, a BLEWrapper talks to the device, and its ATR callback relaunches this activity single-top
 * so onNewIntent hands a BleNfcTag read to the fragment. onResume registers the adapter-state
 * receiver and picks the path; onPause undoes the dispatch, the receiver and the BLE callback.
 * Outcomes reach the client through DocumentReader.notifyClient: 1 after reading ends, 2 on skip,
 * 3 on a setup error.
 */
package com.ralnevio.documentreader.api;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.BleWrapperCallback;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.enums.eRFID_NotificationAndErrorCodes;
import com.ralnevio.documentreader.api.enums.eVisualFieldType;
import com.ralnevio.documentreader.api.errors.DocReaderBleException;
import com.ralnevio.documentreader.api.nfc.BleNfcTag;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepUniversalWrapper;

import java.util.List;

public class RfidActivity extends BTDeviceActivity implements RfidFragment.NfcReadingCallbacks {

    // HUD sections
    private RelativeLayout statusIndicatorLayout;
    /**
     * Progress bar whose layer at index 2 is tinted in performCustomization; it only takes
     * progress values from 0 to 100.
     */
    private ProgressBar loadingInd;
    /**
     * Static picture of the reading device, either the phone or the external reader; its height
     * sets how far the back image travels in setImagesAndAnimate.
     */
    private ImageView readingAnimFront;
    /**
     * Document picture, passport or ID card as chosen in onResume, that fades in and then slides
     * up and down until the set is cancelled.
     */
    private ImageView readingAnimBack;
    /**
     * Hidden while a read runs; shown again after a retryable failure so the user can leave with
     * code 2.
     */
    private ImageButton skipRfidBtn;
    /**
     * Opens system NFC settings. In external-reader mode it is shown while phone NFC is on; in
     * phone mode it is shown while NFC is off.
     */
    private Button enableNfcBtn;
    /**
     * OK or fail icon shown inside statusIndicatorLayout once reading ends.
     */
    private ImageView rfidFinishedStatus;
    private TextView rfidStatus;
    /**
     * Shows rfidFragment.currentDataGroup during reading.
     */
    private TextView currentDgStatus;
    private LinearLayout regulaPowered;
    private TextView poweredBy;
    private LinearLayout torchStatusLayout;
    /**
     * Battery level and connection icons for the external reader, both inside torchStatusLayout.
     */
    private ImageView batteryIv;
    private ImageView bleStateIv;

    /**
     * Tag under which the fragment is added and later found, so a recreated activity reuses the
     * existing fragment instead of adding a second one.
     */
    private static final String TAG_RFID_FRAGMENT = "rfidFragmentTag";
    private RfidFragment rfidFragment;
    /**
     * Null on devices without NFC hardware; uses are guarded by a null check or by
     * isNfcAdapterEnable.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Tint put on bleStateIv while the external reader is connected; disconnectBleManager replaces
     * it with a different tint.
     */
    int greenColor = Color.parseColor("#5DB42D");

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegulaLog.d("onCreate");

        // orientation lock
        switch (DocumentReader.Instance().functionality().getOrientation()) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Sensor landscape allows either landscape direction. Any orientation value other
                // than these two leaves the requested orientation unchanged.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }

        setContentView(R.layout.reg_activity_rfid);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a rotation the fragment manager has already restored the fragment, along with the
        // inProgress and progress fields that onResume reads.
        rfidFragment = (RfidFragment) fragmentManager.findFragmentByTag(TAG_RFID_FRAGMENT);

        // create fragment only if this is the first instance of the activity (not like
        // after screen rotation)
        if (rfidFragment == null) {
            rfidFragment = new RfidFragment();
            // Added without a container view, so the fragment has no layout and serves only as the
            // reading engine.
            fragmentManager.beginTransaction().add(rfidFragment, TAG_RFID_FRAGMENT).commit();
        }

        skipRfidBtn = findViewById(R.id.skipRfidBtn);
        enableNfcBtn = findViewById(R.id.enableNfcBtn);
        loadingInd = findViewById(R.id.rfidProgress);
        torchStatusLayout = findViewById(R.id.torchStatusLl);
        batteryIv = findViewById(R.id.batteryIv);
        bleStateIv = findViewById(R.id.bleStateIv);

        if (!ProxyFunctionality.isShowCloseButton())
            skipRfidBtn.setVisibility(View.GONE);
        rfidStatus = findViewById(R.id.rfidStatus);
        // The prompt depends on whether the external reader or the phone does the reading; retry()
        // sets the same text again.
        String str = getString(ProxyFunctionality.isUseAuthenticator() ? R.string.strPlace1120OnTheDocument : R.string.strPlacePhoneOnDoc);
        rfidStatus.setText(str);
        currentDgStatus = findViewById(R.id.currentRfidDgTv);
        readingAnimBack = findViewById(R.id.nfcAnimationBack);
        readingAnimFront = findViewById(R.id.nfcAnimFront);
        statusIndicatorLayout = findViewById(R.id.statusLayout);
        rfidFinishedStatus = findViewById(R.id.rfidStatusIndicator);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        poweredBy = findViewById(R.id.logoLabel);
        regulaPowered = findViewById(R.id.regulaLogoLayout);

        boolean isException = false;
        String message = null;
        // Setup errors: no NFC hardware in phone mode; in external-reader mode, a missing BTDevice
        // API or a platform level below JELLY_BEAN_MR2.
        if (nfcAdapter == null && !ProxyFunctionality.isUseAuthenticator()) {
            isException = true;
            message = "Please, turn on parameter uvTorchEnable from functionality to read RFID with torch";
        } else if (ProxyFunctionality.isUseAuthenticator()) {
            if (!ProxyFunctionality.isBTDeviceApiPresent()) {
                isException = true;
                message = "BTDevice API is absent. You should include BTDevice API to your project for working with external Rfid device.";
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                isException = true;
                message = "Android 4.3 is not working with BLE";
            }
        }
        if (isException) {
            RegulaLog.d(message);
            // Code 3 reports the setup error. finish() only schedules closing, so
            // initElementsBehavior below still runs.
            DocumentReader.Instance().notifyClient(3, new DocReaderBleException(message));
            finish();
        }

        initElementsBehavior();
    }

    private void initElementsBehavior() {
        enableNfcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_NFC_SETTINGS exists only from JELLY_BEAN; older platforms open the
                // wireless settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                }
            }
        });
        skipRfidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip stops BLE polling and the base-class cleanup, reports code 2 and closes
                // without chip data.
                completeUsingBle();
                DocumentReader.Instance().notifyClient(2, null);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        RegulaLog.d("onResume");

        performCustomization();

        // listen for NFC adapter state changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The receiver switches between BLE and phone reading when the user turns NFC on or
            // off. onPause also unregisters it inside a try, so a failed or skipped registration
            // does not crash there.
            try {
                IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
                registerReceiver(nfcActionReceiver, filter);
            } catch (Exception ignore) {
            }
        }

        // show Regula logo if allowed by the initialization response
        if (DocumentReader.Instance().initializationResponse.isShowLogo()) {
            regulaPowered.setVisibility(View.VISIBLE);
            poweredBy.setTextColor(getResources().getColor(R.color.blackText));
        }

        // Holds the battery and BLE state icons, so it is visible only in external-reader mode.
        torchStatusLayout.setVisibility(View.INVISIBLE);
        // if use authenticator for NFC reading
        if (ProxyFunctionality.isBTDeviceApiPresent() && ProxyFunctionality.isUseAuthenticator()) {
            torchStatusLayout.setVisibility(View.VISIBLE);
            // Must run before the NFC check, because both disconnectBleManager and verifyBleState
            // use bleManager.
            setUpBleWrapper();
            if (isNfcAdapterEnable()) {
                // With phone NFC on, the external reader is disconnected. The button, which
                // checkAdapterEnabled shows in this case, is relabelled to ask the user to turn
                // NFC off.
                enableNfcBtn.setText(getString(R.string.strDisableNFC));
                disconnectBleManager();
            } else {
                verifyBleState();
            }
            // The reader picture is drawn behind the document picture; in phone mode the phone
            // picture is brought in front of the document instead.
            readingAnimFront.setImageResource(R.drawable.reg_nfc_1120);
            readingAnimBack.bringToFront();
        } else {
            readingAnimFront.setImageResource(R.drawable.reg_nfc_phone);
            readingAnimFront.bringToFront();
        }

        // enableNfcBtn visibility
        checkAdapterEnabled();

        // set proper animation image
        int docFormat = 0;
        // Format choice: the FT_DOCUMENT_FORMAT text wins, and "ID-3" maps to 2 while any other
        // text maps to 0. Without that text, documentPosition.docFormat is used, else the first
        // documentType dFormat, else 0.
        String cardTypeStr = DocumentReader.Instance().documentReaderResults.getTextFieldValueByType(eVisualFieldType.FT_DOCUMENT_FORMAT);
        if (cardTypeStr == null) {
            if (DocumentReader.Instance().documentReaderResults.documentPosition != null)
                docFormat = DocumentReader.Instance().documentReaderResults.documentPosition.docFormat;
            else if (DocumentReader.Instance().documentReaderResults.documentType != null && DocumentReader.Instance().documentReaderResults.documentType.size() > 0) {
                docFormat = DocumentReader.Instance().documentReaderResults.documentType.get(0).dFormat;
            }
        } else {
            if (cardTypeStr.equals("ID-3")) {
                docFormat = 2;
            }
        }

        // Only format 2 gets the passport picture; for example, the text "ID-1" yields 0 and the
        // ID card picture.
        if (docFormat == 2) {
            readingAnimBack.setImageResource(R.drawable.reg_nfc_passport);
        } else {
            readingAnimBack.setImageResource(R.drawable.reg_nfc_id);
        }

        // if activity recreation
        if (rfidFragment.inProgress) {
            // Restores the reading state after recreation from the fragment's fields: reading
            // text, last progress and no skip button. The idle animation is not started.
            rfidStatus.setText(getString(R.string.strReadingRFID));
            showRfidProgress(rfidFragment.progress);
            skipRfidBtn.setVisibility(View.GONE);
        } else {
            setImagesAndAnimate();
            skipRfidBtn.setVisibility(ProxyFunctionality.isShowCloseButton() ? View.VISIBLE : View.GONE);
        }
    }

    private void setImagesAndAnimate() {
        // Posted so it runs after layout, when getHeight returns measured sizes; before layout
        // both heights are 0 and the card would not move.
        readingAnimBack.post(new Runnable() {
            @Override
            public void run() {
                // container for animation sequence
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(readingAnimBack, View.ALPHA, 0f, 1f);
                fadeIn.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                // Travel is the front height minus the back height. For example, 400 and 250 px
                // give 150 px down and back, each leg 2000 ms, repeating until cancel.
                ObjectAnimator nfcAnimCard = ObjectAnimator.ofFloat(readingAnimBack, View.TRANSLATION_Y, readingAnimFront.getHeight() - readingAnimBack.getHeight());
                nfcAnimCard.setRepeatCount(ValueAnimator.INFINITE);
                nfcAnimCard.setRepeatMode(ValueAnimator.REVERSE);
                nfcAnimCard.setDuration(2000);
                // Kept in a field so handleNFCIntent can cancel the animation when a tag arrives.
                animatorSet = new AnimatorSet();
                animatorSet.playSequentially(fadeIn, nfcAnimCard);
                readingAnimBack.setVisibility(View.VISIBLE);
                animatorSet.start();
            }
        });
    }

    AnimatorSet animatorSet;

    @Override
    protected void onPause() {
        super.onPause();
        RegulaLog.d("onPause");

        // disabling custom dispatch
        if (nfcAdapter != null) {
            // Foreground dispatch is only allowed while the activity is resumed, so it is disabled
            // here; checkAdapterEnabled re-enables it on resume.
            stopForegroundDispatch(this, nfcAdapter);
        }
        try {
            unregisterReceiver(nfcActionReceiver);
        } catch (Exception ignore) {
        }
        if (bleManager != null) {
            // Only the callback is removed; the connection stays so setUpBleWrapper can reuse the
            // manager held by the fragment's BleNfcTag.
            bleManager.removeCallback(bleManagerCallbacks);
        }
        RegulaLog.d("OnPause: all reg_done");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        RegulaLog.d("onNewIntent");
        String action = intent.getAction();
        // if we are using custom NfcAdapter dispatch
        if (action != null && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            // Phone path: the tag arrives in this intent via foreground dispatch.
            handleNFCIntent(intent, true);
        } else {
            // Any other action, including the single-top relaunch from onReceivedATRResponse,
            // takes the external-reader path; a BleNfcTag is created if the fragment has none yet.
            if (rfidFragment.nfcTag == null) {
                rfidFragment.nfcTag = new BleNfcTag(bleManager);
            }
            handleNFCIntent(intent, false);
        }

    }

    @Override
    public void onBackPressed() {
        // Clears the shared tag and sync data before navigating back; unlike skip, no notifyClient
        // code is sent.
        DocumentReader.Instance().universalDataTransceiver.nfcTag = null;
        SyncManager.getInstance().clearData();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("MissingPermission")
    private void setupForegroundDispatch(final Activity activity, NfcAdapter nfcAdapter) {
        // The intent targets this same activity class, so dispatched tag intents arrive through
        // onNewIntent.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        final IntentFilter[] filters = new IntentFilter[1];
        // Only tags exposing IsoDep match, and the filter accepts only ACTION_TECH_DISCOVERED.
        final String[][] techList = new String[][]{new String[]{IsoDep.class.getName()}};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        RegulaLog.d("NFC adapter dispatch enabled for " + IsoDep.class.getName());
    }

    @SuppressLint("MissingPermission")
    private void stopForegroundDispatch(final Activity activity, NfcAdapter nfcAdapter) {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
            RegulaLog.d("NFC adapter dispatch disabled");
        }
    }

    private void showRfidProgress(final int progress) {
        // Posted through HANDLER so fragment callbacks can update views on the main thread.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                currentDgStatus.setVisibility(View.VISIBLE);
                loadingInd.setVisibility(View.VISIBLE);
                // If no data-group name is known yet, the views become visible but this progress
                // value is dropped.
                String str = rfidFragment.currentDataGroup;
                if (str == null || str.isEmpty())
                    return;
                currentDgStatus.setText(str);
                // Values outside 0..100 leave the bar unchanged.
                if (progress >= 0 && progress <= 100)
                    loadingInd.setProgress(progress);
            }
        });
    }

    private final BroadcastReceiver nfcActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // In external-reader mode, turning NFC on disconnects the reader; turning it off
                // sets up or reuses the wrapper and checks its state again.
                if (ProxyFunctionality.isUseAuthenticator()) {
                    if (isNfcAdapterEnable()) {
                        disconnectBleManager();
                    } else {
                        setUpBleWrapper();
                        verifyBleState();
                    }
                }
                checkAdapterEnabled();
            }
        }
    };

    private void handleNFCIntent(Intent intent, boolean useCustomDispatch) {
        RegulaLog.d("Intent received");
        // Cancels a pending retry from an earlier failure, so the idle prompt does not overwrite
        // the status of this new read.
        HANDLER.removeCallbacks(retryRunnable);
        skipRfidBtn.setVisibility(View.GONE);
        currentDgStatus.setVisibility(View.VISIBLE);
        loadingInd.setVisibility(View.VISIBLE);
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        statusIndicatorLayout.setVisibility(View.GONE);

        if (useCustomDispatch) {
            String action = intent.getAction();
            if (action != null && action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                RegulaLog.d("NfcAdapter.ACTION_TECH_DISCOVERED");
                rfidStatus.setText(getString(R.string.strReadingRFID));
                RegulaLog.d("Chip reading started!");
                Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                RegulaLog.d("nfcTag extracted from NfcAdapter.EXTRA_TAG");
                if (nfcTag == null) {
                    return;
                }
                // IsoDep.get returns null when the tag lacks IsoDep; in that case nothing is
                // passed to the fragment.
                final IsoDep isoDep = IsoDep.get(nfcTag);
                RegulaLog.d("IsoDep.get(nfcTag) successful");
                if (isoDep != null) {
                    RegulaLog.d("Passing to fragment");
                    rfidFragment.readNfcTag(new IsoDepUniversalWrapper(isoDep));
                }
            }
        } else {
            // External path: null is passed, and the fragment's nfcTag was set to a BleNfcTag in
            // onNewIntent just before.
            rfidFragment.readNfcTag(null);
        }
    }

    /**
     * Posted after a retryable failure with the reg_rfid_activity_error_timeout delay; removed
     * when a new tag intent arrives.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retry();
        }
    };

    /**
     * Brings back the idle prompt and animation and hides the result icon; the skip button stays
     * as the failure handler left it.
     */
    void retry() {
        String str = getString(ProxyFunctionality.isUseAuthenticator() ? R.string.strPlace1120OnTheDocument : R.string.strPlacePhoneOnDoc);
        rfidStatus.setText(str);
        statusIndicatorLayout.setVisibility(View.GONE);
        setImagesAndAnimate();
    }

    /**
     * Called from onResume and from the adapter-state receiver, so dispatch is re-enabled once the
     * user switches NFC on. In phone mode, dispatch starts only when DocumentReader reports it is
     * ready.
     */
    private void checkAdapterEnabled() {
        if (ProxyFunctionality.isUseAuthenticator()) {
            enableNfcBtn.setVisibility(isNfcAdapterEnable() ? View.VISIBLE : View.GONE);
        } else {
            if (isNfcAdapterEnable()) {
                enableNfcBtn.setVisibility(View.GONE);
                if (DocumentReader.Instance().getDocumentReaderIsReady())
                    setupForegroundDispatch(this, nfcAdapter);
            } else {
                enableNfcBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void performCustomization() {
        // progress bar color
        final LayerDrawable layerDrawable = (LayerDrawable) loadingInd.getProgressDrawable();
        // Tints the layer at index 2 of the progress drawable; SRC mode replaces that layer's
        // pixels with the color.
        final Drawable front = layerDrawable.getDrawable(2);
        front.setColorFilter(getResources().getColor(R.color.blackText), PorterDuff.Mode.SRC);
    }

    /**
     * Returns the message unchanged.
     */
    @Override
    public String onRfidRequest(String message) {
        return message;
    }

    @Override
    public void performRequestFromCore(RequestResponseData responseData, boolean isSync, String hash) {

    }

    @Override
    public void onRfidNotification(int progress, List<String> finishedDataGroups) {
        // The progress value is filtered by the 0..100 check.
        showRfidProgress(progress);
    }

    /**
     * Called by the fragment once reading ends, with RFID_ERROR_NO_ERROR on success or an error
     * code otherwise.
     */
    @Override
    public void onRfidReadingFinished(final int resultCode) {
        currentDgStatus.setVisibility(View.INVISIBLE);
        loadingInd.setVisibility(View.INVISIBLE);
        // Moves the document picture back to its resting position.
        readingAnimBack.animate().translationX(0).translationY(0);

        if (resultCode == eRFID_NotificationAndErrorCodes.RFID_ERROR_NO_ERROR) {
            rfidStatus.setText(getString(R.string.RSDT_RFID_READING_FINISHED));
            rfidFinishedStatus.setImageResource(R.drawable.reg_ok);
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.bringToFront();

            RegulaLog.d("Processing finished: closing RFIDActivity");

            // The 300 ms delay keeps the OK icon on screen before the activity reports code 1 and
            // closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeUsingBle();
                    DocumentReader.Instance().notifyClient(1, null);
                    finish();
                }
            }, 300);
        } else {
            // Failure text, then the translated result code on a second line.
            String str = getString(R.string.RFID_Error_Failed) + "\n" + eRFID_NotificationAndErrorCodes.getTranslation(this, resultCode);
            rfidStatus.setText(str);
            rfidFinishedStatus.setImageResource(R.drawable.reg_fail);
            statusIndicatorLayout.setVisibility(View.VISIBLE);
            statusIndicatorLayout.bringToFront();

            // For a retryable code or an invalidated session, the screen stays open: the idle
            // prompt returns after a delay and skip is shown. Otherwise it closes with code 1
            // after 300 ms, just as on success.
            if (isRestartRfidErrorCode(resultCode) || DocumentReader.Instance().rfidSessionWasInvalidated) {
                HANDLER.postDelayed(retryRunnable, getResources().getInteger(R.integer.reg_rfid_activity_error_timeout));
                RegulaLog.d("Reading failed: making skip visible");
                skipRfidBtn.setVisibility(View.VISIBLE);
                return;
            }
            RegulaLog.d("Reading failed: finish without results, closing RFIDActivity");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeUsingBle();
                    DocumentReader.Instance().notifyClient(1, null);
                    finish();
                }
            }, 300);
        }
    }

    @Override
    protected void completeUsingBle() {
        // Polling is stopped before the base-class cleanup runs.
        if (bleManager != null)
            bleManager.stopPolling();
        super.completeUsingBle();
    }

    private boolean isRestartRfidErrorCode(int resultCode) {
        // True only for a fixed set of result codes; any other code, including
        // RFID_ERROR_NO_ERROR, gives false, so the activity closes instead of retrying.
        return resultCode != eRFID_NotificationAndErrorCodes.RFID_ERROR_NO_ERROR && resultCode != -2046820352 && resultCode != -2147352572
                && (resultCode == -2147352576 || resultCode == -2147418112
                || resultCode == -2147352576 || resultCode == -2046820352
                || resultCode == -2096693248 || resultCode == Integer.MIN_VALUE);
    }

    @Override
    protected void verifyBleState() {
        super.verifyBleState();
        // Adds this screen's view updates for a connected reader: the connected tint and the
        // current battery level.
        if (bleManager.isConnected()) {
            bleStateIv.setColorFilter(greenColor);
            updateBatteryLevel(bleManager.getBatteryValue(), batteryIv);
        }
    }

    /**
     * Reuses the manager inside the fragment's BleNfcTag, so a recreated activity keeps the same
     * reader connection and only re-attaches its callbacks. Otherwise it creates a wrapper and
     * stores it in a new BleNfcTag on the fragment.
     */
    private void setUpBleWrapper() {
        IUniversalNfcTag nfcTag = rfidFragment.nfcTag;
        if (nfcTag != null && nfcTag instanceof BleNfcTag) {
            bleManager = ((BleNfcTag) nfcTag).getBleManager();
            if (bleManager != null) {
                bleManager.addCallback(bleManagerCallbacks);
                return;
            }
        }
        bleManager = new BLEWrapper(getApplicationContext(), true, bleManagerCallbacks);
        rfidFragment.nfcTag = new BleNfcTag(bleManager);
    }

    // Callbacks of the BLE NFC reader
    private BleManagerCallback bleManagerCallbacks =  new BleWrapperCallback() {
        // Connection callbacks touch views only through HANDLER.post.
        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
            RegulaLog.d("BLE has connected");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // UI updates on the main thread
                    if (btDeviceHelpFragment != null && btDeviceHelpFragment.isVisible())
                        btDeviceHelpFragment.dismiss();
                    bleStateIv.setColorFilter(greenColor);
                    if (bleManager != null) {
                        // Shows the cached battery value at once, then asks for a fresh reading
                        // that arrives through onBatteryValueReceived.
                        bleManagerCallbacks.onBatteryValueReceived(bleManager.getBatteryValue());
                        bleManager.readBatteryLevel();
                    }
                }
            });
        }
        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
            showBTDeviceHelpDialog();
        }
        @Override
        public void onReceivedATRResponse(byte[] response) {
            // A card answered the reader. The single-top relaunch delivers a non-NFC intent to
            // onNewIntent, which starts the external-reader read on the main thread.
            Intent intent = new Intent(RfidActivity.this, RfidActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        @Override
        public void onReceivedAPDUResponse(byte[] response) {
        }
        @Override
        public void onMtuChanged(int mtu) {
            // Polling starts once the MTU change is reported.
            bleManager.startPolling();
        }
        @Override
        public void onCardStatusChanged(byte[] info, boolean cardFound) {
            // When a card is found the reader is powered off, and the parameters response then
            // powers it on; when no card is found, the tag is told the card is absent.
            if (cardFound) {
                bleManager.powerOff();
            } else {
                ((BleNfcTag)rfidFragment.nfcTag).cardAbsent();
            }
        }
        @Override
        public void onParametersResponse(byte[] parameters) {
            bleManager.powerOn();
        }
        @Override
        public void onBatteryValueReceived(final int percent) {
            RegulaLog.d("onCharacteristicNotified battery level: " + percent);
            // A value of -1 is ignored and leaves the icon as it is.
            if (percent != -1)
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBatteryLevel(percent, batteryIv);
                    }
                });
        }
        @Override
        public void onDeviceStopSearching() {
            RegulaLog.d("onDeviceStopSearching");
            // If searching stopped without a connection, the help dialog is shown on the main
            // thread.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (bleManager != null && !bleManager.isConnected()) {
                        showBTDeviceHelpDialog();
                    }
                }
            });
        }
    };

    private boolean isNfcAdapterEnable() {
        // False when the device has no NFC hardware.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    private void disconnectBleManager() {
        // Does nothing when the reader is not connected; requires bleManager to have been set up
        // by setUpBleWrapper.
        if (!bleManager.isConnected())
            return;
        bleManager.disconnect();
        batteryIv.setVisibility(View.INVISIBLE);
        bleStateIv.setColorFilter(Color.parseColor("#5a5a5a"));
    }
}
