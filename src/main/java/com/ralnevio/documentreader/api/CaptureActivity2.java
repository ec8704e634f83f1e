/*
 * Runs the document capture screen: a camera fragment delivers preview frames to onFrame, which
 * drops frames during warm-up, motion, page turns, the help animation or torch connection, wraps
 * the rest with crop bounds and face metadata, and starts recognition only while
 * recognitionTaskFinishedWithoutFrame is open, stashing later frames in mLastReceivedFrame.
 * onCompleted updates messages and focus, then sends the stashed frame or reopens the gate, and
 * handleCompletion starts the next page or ends the session. A static mutex is taken around many
 * updates of this shared state. For UV torch scenarios, Bluetooth callbacks arm flags that collect
 * two UV frames and one white frame for one batch.
 */
package com.ralnevio.documentreader.api;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.ralnevio.common.CameraCallbacks;
import com.ralnevio.common.CameraFragment;
import com.ralnevio.common.RegCameraFragment;
import com.ralnevio.common.enums.CommonKeys;
import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.ble.BleWrapperCallback;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.errors.DocReaderStateException;
import com.ralnevio.documentreader.api.errors.DocReaderWrongInputException;
import com.ralnevio.documentreader.api.params.FaceMetaData;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.utils.Common;
import com.ralnevio.documentreader.api.utils.DrawRectangleView;

import java.nio.ByteBuffer;

/**
 * Creates camera fragment and manages view logic
 */
public class CaptureActivity2 extends BTDeviceActivity implements CameraCallbacks, SensorEventListener, IDocumentReaderCompletion {

    /**
     * Tag under which the camera fragment is added; onCreate looks it up first so a recreated
     * activity reuses the existing fragment instead of adding a second one.
     */
    private static final String FRAGMENT_TAG = "cameraFragmentTag";
    /**
     * Milliseconds before the clear runnables reset the status text, result text, metadata and
     * active frame color; setMessageText uses it when no delay is given.
     */
    private static final int SCREEN_CLEAR_DELAY = 1000;
    /**
     * Sentinel delay: setMessageText skips posting the clear runnable, so text set with it stays
     * until another message replaces it.
     */
    private static final int SCREEN_CLEAR_DELAY_FOREVER = -1;
    /**
     * Limit for the motion score computed in onSensorChanged; a score above it marks the device as
     * moving, and onFrame then drops frames.
     */
    private static final int SHAKE_THRESHOLD = 150;
    /**
     * Count of preview frames onFrame drops at start; with 3, the frames counted 0, 1 and 2 are
     * discarded and the fourth is the first one examined.
     */
    private static final int SKIP_FRAMES_THRESHOLD = 3;
    /**
     * Smallest document area, as reported in documentPosition.objArea, for which onCompleted still
     * allows autofocus; below it the too-small message shows.
     */
    private static final int OBJ_AREA_MIN = 50;
    /**
     * Largest perspective angle deviation (objIntAngleDev) allowed before onCompleted shows the
     * hold-straight message and skips autofocus; 5 passes, 6 fails.
     */
    private static final int OBJ_ANGLE_MAX = 5;
    /**
     * Milliseconds drawFrame waits after its first call before the help animation may start.
     */
    private static final int ANIMATION_DELAY = 1_000;

    /**
     * Static, so one lock is shared by every instance of this activity; it is taken around updates
     * of the frame stash, the recognition gate, the processing status and the motion and page-turn
     * flags.
     */
    private final static Object mutex = new Object();
    private FrameLayout mCameraUi;
    private RelativeLayout mButtonLayout;
    private ImageButton mLightBtn, mCaptureBtn, mCloseBtn, mSkipPageBtn, mChangeFrameBtn, mCameraSwapBtn;
    private DrawRectangleView mOverlayFrameView;
    private DrawRectangleView mOverlayFocusView;
    private TextView mInfoTextViewClock;
    private TextView mCurrentStatusTvClock;
    private TextView mInfoTextViewCounter;
    private TextView mCurrentStatusTvCounter;
    private TextView mInfoTextViewPort;
    private TextView mCurrentStatusTvPort;
    private TextView mFloatingInfoTextView;
    private TextView mFloatingCurrentStatusTv;
    private TextView mFloatingCurrentLandscapeClockTextView;
    private TextView mFloatingCurrentLandscapeCounterTextView;
    private TextView mFloatingInfoLandscapeClockTextView;
    private TextView mFloatingInfoLandscapeCounterTextView;
    private TextView mCurrentStatusTv;
    private TextView mCustomLabelPortraitTv, mCustomLabelLandscapeLeftTv, mCustomLabelLandscapeRightTv;
    private TextView mMetaDataPortTv, mMetaDataClockTv, mMetaDataCounterTv;
    private TextView mCurrentMetadataTv;
    private RelativeLayout mTopTextGroup, mLeftTextGroup, mRightTextGroup;
    private ProgressBar mLoadingBar;
    private RelativeLayout cameraPreviewHolder;
    /**
     * Capture mode from the functionality settings, forced to 2 in onCreate for scenarios without
     * series processing. While it is 1 or 2, onFrame and onSensorChanged return at once; in mode 1
     * the capture button switches it to 0 instead of taking a photo.
     */
    private int captureMode = DocumentReader.Instance().functionality().getCaptureMode();
    /**
     * Last action reported to onCompleted. onFrame treats 0 as single-frame processing, 6 as the
     * UV and white image sequence, and ignores frames while it is 1.
     */
    private int mCurrentProcessingStatus = 0;
    /**
     * Frame highlight state (an OverlayFrameViewState value) last applied; onCompleted redraws the
     * frame only when a new result gives a different state.
     */
    private int mCurrentDocPositionStatus;
    /**
     * Current UI rotation, one of 0, 90 or -90; it drives widget rotation, frame drawing, the
     * rotation sent with each frame and the face detector's starting rotation.
     */
    private int mCurrentDegrees;
    private int camCount;
    /**
     * Index of the open camera; the swap button advances it and wraps it to 0 once it reaches
     * camCount.
     */
    private int camId;
    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mLightSensor;
    /**
     * True while the customization supplies its own status text; setMessageText then leaves the
     * main status views untouched.
     */
    private boolean isCustomStatus;

    /**
     * True while the customization supplies its own result status text; setMessageText still shows
     * the result view but keeps that text in it.
     */
    private boolean isCustomResultStatus;
    /**
     * Set by onSensorChanged; while true and frame validation is on, onFrame drops every frame.
     */
    private boolean mIsDeviceMoving;
    /**
     * True during the next-page pause; onFrame drops frames, setMessageText ignores all updates
     * and showAssistAnimation does not start.
     */
    private boolean mPageTurning;
    /**
     * Set when a still photo is taken; handleCompletion then skips the multipage branch and
     * finishes the activity.
     */
    private boolean mIsImgCapture;
    /**
     * Ensures the help animation runs at most once per activity.
     */
    private boolean wasHelpAnimationShown;
    /**
     * True from the start of the help animation until its fade ends; onFrame drops frames
     * meanwhile.
     */
    private boolean animationShowing;
    /**
     * Becomes true ANIMATION_DELAY after the first drawFrame; until then drawFrame does not start
     * the help animation.
     */
    private boolean animationDelayPassed;
    private ImageView mSlideInAnimationIv;

    private ImageView mFlipInAnimationIv, mFlipOutAnimationIv;
    private OrientationEventListener orientationEventListener;
    private boolean isLightOn;
    private RegCameraFragment cameraFragment;
    private DocumentReaderScenarioFull selectedScenario;
    private int mFrameOrientation;
    private ImageView mBleStateRightIv;
    private ImageView mBatteryRightIv;
    private ImageView mBleStateLeftIv;
    private ImageView mBatteryLeftIv;
    private ImageView mBleStateIv;
    private ImageView mBatteryIv;
    private LinearLayout torchStatusLl;
    private LinearLayout torchStatusLeftLl;
    private LinearLayout torchStatusRightLl;
    /**
     * True when the scenario asks for a UV torch and the authenticator is in use; it turns on the
     * Bluetooth torch checks in onFrame and the torch status views in setUIRotation.
     */
    private boolean uvTorchPresent;
    private int mCurrentFrameImage = -1;
    /**
     * Crop frame mode: "none" hides the frame and skips crop bounds, "max" is one side of the
     * change-frame toggle, and other values come from ProxyFunctionality for the scenario.
     */
    private String cropFrame;
    /**
     * Warm-up frames already dropped by onFrame, counted under the mutex.
     */
    private int mSkippedFrames = 0;
    private ImageData mWhiteL2Image = null; // use with uvTorchPresent only
    private ImageData mUvL1Image = null; // use with uvTorchPresent only, contain first UV image data
    private ImageData mUvL2Image = null; // use with uvTorchPresent only, contain second UV image data
    /**
     * Newest frame that arrived while a recognition task was running; onCompleted with action 0
     * sends it on, and every reopening or closing of the gate clears it.
     */
    private ImageData mLastReceivedFrame = null;
    /**
     * Frame last handed to recognizeImageProcessing; recognizeSerialImages sends it first, ahead
     * of the UV and white images.
     */
    private ImageData mInProcessFrame = null;
    /**
     * Armed when the torch has started flashing after its delay; the next flashing frame becomes
     * mUvL1Image.
     */
    private boolean isReadyDetectUvL1Image = false;
    /**
     * Armed just before the flashing ends; the next flashing frame after the first UV image
     * becomes mUvL2Image.
     */
    private boolean isReadyDetectUvL2Image = false;
    /**
     * Armed once flashing has stopped with delay; the next non-flashing frame becomes
     * mWhiteL2Image.
     */
    private boolean isReadyDetectWhiteL2Image = false;
    /**
     * Frame validation switch: startUVWhiteImageProcess clears it so device motion does not drop
     * the sequence frames, and recognizeSerialImages sets it again after the batch is sent.
     */
    private boolean isFramesValidation = true;
    /**
     * Last linear acceleration sample, kept to measure change between scored sensor readings.
     */
    private float last_x;
    private float last_y;
    private float last_z;
    /**
     * Recognition gate: true means no task is running and the next frame may start one. Starting a
     * task clears it; onCompleted, recognitionTaskFrame and onDismiss set it back.
     */
    private boolean recognitionTaskFinishedWithoutFrame = true;
    /**
     * Face detector used only for scenarios with faceExt; onPause releases it and onDestroy drops
     * the reference.
     */
    private FaceDetector detector;
    /**
     * Set once the detector is released so getFaceMetadata no longer calls it.
     */
    private boolean mDetectorReleased;
    /**
     * True while camera settings are locked for the UV sequence, so a torch disconnect knows to
     * unlock them.
     */
    private boolean isCameraSettingsLocked = false;
    /**
     * Time of the last scored sensor sample; it starts at 0, so the first sample gives a very long
     * interval and a tiny score.
     */
    private long lastUpdate = 0;
    /**
     * Returns the frame to its default color and state; drawFrame reposts it each time the frame
     * turns active, so the highlight fades SCREEN_CLEAR_DELAY after the latest active redraw.
     */
    private final Runnable clearFrameColor = new Runnable() {
        @Override
        public void run() {
            mOverlayFrameView.setDrawingColor(ProxyParamsCustomization.getCameraFrameDefaultColor());
            mOverlayFrameView.setTag(OverlayFrameViewState.DEFAULT);
            drawFrame(mCurrentDegrees);
        }
    };
    /**
     * Hides all three metadata views; onCompleted reposts it after each metadata update.
     */
    private final Runnable clearMetaDataTextRunnable = new Runnable() {
        @Override
        public void run() {
            mMetaDataPortTv.setVisibility(View.GONE);
            mMetaDataClockTv.setVisibility(View.GONE);
            mMetaDataCounterTv.setVisibility(View.GONE);
        }
    };
    /**
     * Hides the result status view once its display delay passes.
     */
    private final Runnable clearCurrentTextRunnable = new Runnable() {
        @Override
        public void run() {
            mCurrentStatusTv.setVisibility(View.GONE);
        }
    };
    /**
     * Puts the looking-for-document text back in every main status view after a temporary message.
     */
    private final Runnable clearMainTextRunnable = new Runnable() {
        @Override
        public void run() {
            mInfoTextViewPort.setText(getText(R.string.strLookingDocument));
            mInfoTextViewClock.setText(getText(R.string.strLookingDocument));
            mInfoTextViewCounter.setText(getText(R.string.strLookingDocument));
            mFloatingInfoTextView.setText(getText(R.string.strLookingDocument));
            mFloatingInfoLandscapeClockTextView.setText(getText(R.string.strLookingDocument));
            mFloatingInfoLandscapeCounterTextView.setText(getText(R.string.strLookingDocument));
        }
    };
    /**
     * Reacts to the Bluetooth torch: connection changes drive the help dialog and the indicator
     * icons, and the flashing callbacks arm the readiness flags that processFindingCoupleImages
     * reads. View changes go through HANDLER.post rather than running inside the callback.
     */
    private final BleManagerCallback bleManagerCallbacks = new BleWrapperCallback() {
        @Override
        public void onDeviceSearching() {
            RegulaLog.d("onDeviceSearching");
            setMessageTextOnUIThread(true, "Searching a torch...");
        }

        @Override
        public void onDeviceStopSearching() {
            RegulaLog.d("onDeviceStopSearching");
            // The help dialog appears only if the search ended without a connection.
            if (!bleManager.isConnected()) {
                setMessageTextOnUIThread(true, getString(R.string.strLookingDocument));
                showBTDeviceHelpDialog();
            }
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            RegulaLog.d("onDeviceConnecting");
            setMessageTextOnUIThread(true, "Connecting to torch...");
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            RegulaLog.d("BLE has connected");
            setMessageTextOnUIThread(true, getString(R.string.strLookingDocument));
            // Dismisses an open help dialog, turns the status icons green and replays the stored
            // battery value so the battery icons appear right after connecting.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (btDeviceHelpFragment != null && btDeviceHelpFragment.isVisible()) {
                        btDeviceHelpFragment.dismiss();
                    }
                    mBleStateRightIv.setColorFilter(Color.GREEN);
                    mBleStateLeftIv.setColorFilter(Color.GREEN);
                    mBleStateIv.setColorFilter(Color.GREEN);
                    if (bleManager != null) {
                        bleManagerCallbacks.onBatteryValueReceived(bleManager.getBatteryValue());
                    }
                }
            });
            setMessageTextOnUIThread(true, getString(R.string.strLookingDocument));
        }

        @Override
        public void onDeviceReady() {
            RegulaLog.d("BLE is ready");
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
            RegulaLog.d("BLE has disconnected");
            showBTDeviceHelpDialog();

            // A lost torch stops any UV capture in progress: all three readiness flags are cleared
            // so no later frame is taken as a UV or white image.
            isReadyDetectUvL1Image = false;
            isReadyDetectUvL2Image = false;
            isReadyDetectWhiteL2Image = false;

            // Releases the lock taken for the flashing sequence, if one is held.
            if (isCameraSettingsLocked) cameraFragment.cameraConfigLocker(false, false);

            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Status icons return to white and battery icons hide until a new connection
                    // reports a level.
                    mBleStateRightIv.setColorFilter(getResources().getColor(android.R.color.white));
                    mBatteryRightIv.setVisibility(View.INVISIBLE);
                    mBleStateLeftIv.setColorFilter(getResources().getColor(android.R.color.white));
                    mBatteryLeftIv.setVisibility(View.INVISIBLE);
                    mBleStateIv.setColorFilter(getResources().getColor(android.R.color.white));
                    mBatteryIv.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onLinklossOccur(BluetoothDevice bluetoothDevice) {
            RegulaLog.d("Connection loss");
            // A link loss is handled exactly as a disconnect.
            onDeviceDisconnected(bluetoothDevice);
        }

        @Override
        public void onError(BluetoothDevice bluetoothDevice, String message, int errorCode) {
            showBTDeviceHelpDialog();
            RegulaLog.d("onError: " + message);
        }

        @Override
        public void onBatteryValueReceived(final int battery) {
            RegulaLog.d("onCharacteristicNotified battery level: " + battery);
            // A value of -1 is skipped, so the battery icons stay as they are.
            if (battery != -1) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBatteryIv.setVisibility(View.VISIBLE);
                        mBatteryLeftIv.setVisibility(View.VISIBLE);
                        mBatteryRightIv.setVisibility(View.VISIBLE);
                        updateBatteryLevel(battery, mBatteryIv);
                        updateBatteryLevel(battery, mBatteryLeftIv);
                        updateBatteryLevel(battery, mBatteryRightIv);
                    }
                });
            }
        }

        @Override
        public void onStartFlashing() {
            // New flashing cycle: nothing is captured until the later callbacks arm the flags
            // again.
            isReadyDetectUvL1Image = false;
            isReadyDetectUvL2Image = false;
            isReadyDetectWhiteL2Image = false;
        }

        @Override
        public void onStartFlashingWithDelay() {
            // Arms the first UV capture.
            isReadyDetectUvL1Image = true;
        }

        @Override
        public void onStopBeforeFinishFlashing() {
            // Locks camera settings before the last flashing frame and arms the second UV capture,
            // so that image is taken under the locked configuration.
            cameraFragment.cameraConfigLocker(true, false);
            isCameraSettingsLocked = true;
            isReadyDetectUvL2Image = true;
        }

        @Override
        public void onStopFlashingWithDelay() {
            // Arms capture of the white frame taken after flashing stops.
            isReadyDetectWhiteL2Image = true;
        }

        @Override
        public void onStopFlashing() {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Start time kept only for the setup duration logged once the scenario check passes.
        long startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras default to true, so a missing extra passes; a false value sends action 3
            // with a state error to the client and finishes.
            if (!intent.getBooleanExtra(CommonKeys.IS_CAMERA_ALLOWED, true)) {
                DocumentReader.Instance().notifyClient(3, new DocReaderStateException(getString(R.string.strApplicationDoNotHavePermission)));
                finish();
            }

            if (!intent.getBooleanExtra(CommonKeys.IS_CAMERA_AVAILABLE, true)) {
                DocumentReader.Instance().notifyClient(3, new DocReaderStateException(getString(R.string.strCameraUnavailable)));
                finish();
            }
        }

        setContentView(R.layout.reg_activity_capture);

        // View lookups; later code uses these views without null checks, so the layout must define
        // every id used here.
        mCameraUi = findViewById(R.id.cameraUi);
        mOverlayFrameView = findViewById(R.id.overlayFrameView);
        mOverlayFocusView = findViewById(R.id.overlayFocusView);
        mButtonLayout = findViewById(R.id.buttonsLayout);
        torchStatusLl = findViewById(R.id.torchStatusLl);
        torchStatusLeftLl = findViewById(R.id.torchStatusLeftLl);
        torchStatusRightLl = findViewById(R.id.torchStatusRightLl);

        mLightBtn = findViewById(R.id.lightBtn);
        mCloseBtn = findViewById(R.id.exitBtn);
        mCaptureBtn = findViewById(R.id.captureBtn);
        mSkipPageBtn = findViewById(R.id.skipPageBtn);
        mChangeFrameBtn = findViewById(R.id.changeFrameBtn);
        mCameraSwapBtn = findViewById(R.id.swapCameraBtn);
        mFlipInAnimationIv = findViewById(R.id.flipInAnimation);
        mFlipOutAnimationIv = findViewById(R.id.flipOutAnimation);
        mSlideInAnimationIv = findViewById(R.id.assistAnimationIv);

        mBleStateRightIv = findViewById(R.id.bleStateRightIv);
        mBatteryRightIv = findViewById(R.id.batteryRightIv);
        mBleStateLeftIv = findViewById(R.id.bleStateLeftIv);
        mBatteryLeftIv = findViewById(R.id.batteryLeftIv);
        mBleStateIv = findViewById(R.id.bleStateIv);
        mBatteryIv = findViewById(R.id.batteryIv);

        mInfoTextViewPort = findViewById(R.id.mainStatusPortTv);
        mInfoTextViewCounter = findViewById(R.id.mainStatusCounterTv);
        mInfoTextViewClock = findViewById(R.id.mainStatusClockTv);
        mCurrentStatusTvPort = findViewById(R.id.currentStatusPortTv);
        mCurrentStatusTvCounter = findViewById(R.id.currentStatusCounterTv);
        mCurrentStatusTvClock = findViewById(R.id.currentStatusClockTv);
        // Result and metadata text start on the portrait views; setUIRotation reassigns both
        // references when the rotation changes.
        mCurrentStatusTv = mCurrentStatusTvPort;
        mFloatingInfoTextView = findViewById(R.id.floatingStatusTv);
        mFloatingInfoLandscapeClockTextView = findViewById(R.id.floatingStatusLandscapeClockTv);
        mFloatingInfoLandscapeCounterTextView = findViewById(R.id.floatingStatusLandscapeCounterTv);
        mFloatingCurrentStatusTv = findViewById(R.id.floatingCurrentStatusPortTv);
        mFloatingCurrentLandscapeClockTextView = findViewById(R.id.floatingCurrentStatusClockTv);
        mFloatingCurrentLandscapeCounterTextView = findViewById(R.id.floatingCurrentStatusCounterTv);

        mTopTextGroup = findViewById(R.id.topTextViewGroup);
        mLeftTextGroup = findViewById(R.id.leftTextViewGroup);
        mRightTextGroup = findViewById(R.id.rightTextViewGroup);

        mLoadingBar = findViewById(R.id.loadingPb);

        cameraPreviewHolder = findViewById(R.id.cameraPreviewHolder);

        mCustomLabelPortraitTv = findViewById(R.id.customLabelTv);
        mCustomLabelLandscapeLeftTv = findViewById(R.id.customLabelLandscapeLeftTv);
        mCustomLabelLandscapeRightTv = findViewById(R.id.customLabelLandscapeRightTv);
        mMetaDataPortTv = findViewById(R.id.metadataTv);
        mMetaDataClockTv = findViewById(R.id.metadataLandscapeClockTv);
        mMetaDataCounterTv = findViewById(R.id.metadataLandscapeCounterTv);
        mCurrentMetadataTv = mMetaDataPortTv;

        // Created here but enabled only in onCameraOpened, once the camera is ready; onPause and
        // disableUI turn it off again.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int angle) {
                orientationChanged(angle);
            }
        };

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Detector set to report only the most prominent face covering at least 0.4 of the image
        // width; its results become face metadata for scenarios with faceExt.
        detector = new FaceDetector.Builder(getApplicationContext())
                .setMinFaceSize(0.4f)
                .setProminentFaceOnly(true)
                .build();
        mDetectorReleased = false;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager still holds the old fragment, so only a freshly
        // created one receives the camera id argument and the camera parameters.
        cameraFragment = (RegCameraFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // Defaults to -1 when the launching intent carries no camera id.
        camId = getIntent().getIntExtra(CommonKeys.CAMERA_ID, -1);
        camCount = Camera.getNumberOfCameras();

        if (cameraFragment == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraFragment = new CameraFragment();
            } else {
                cameraFragment = new CameraFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putInt(CommonKeys.CAMERA_ID, camId);
            cameraFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(R.id.cameraUi, cameraFragment, FRAGMENT_TAG).commit();
            setCameraFragmentParameters();
        }
        // Applied to both a new and a reused fragment.
        cameraFragment.setPreviewSize(ProxyFunctionality.getPreviewSize());

        mOverlayFrameView.setDrawingColor(ProxyParamsCustomization.getCameraFrameDefaultColor());
        mOverlayFrameView.setTag(OverlayFrameViewState.DEFAULT);

        // The scenario named in the process params must be known; an empty or unknown name sends
        // action 3 with a wrong-input error and ends setup before Bluetooth is touched.
        selectedScenario = DocumentReader.Instance().getScenario(DocumentReader.Instance().processParams().getScenario());
        // if we launch capture activity with bogus scenario name
        if (DocumentReader.Instance().processParams().getScenario().isEmpty() || selectedScenario == null) {
            DocumentReader.Instance().notifyClient(3, new DocReaderWrongInputException("Incorrect scenario name"));
            finish();
            return;
        }
        RegulaLog.d("OnCreate finished, ms: " + (System.currentTimeMillis() - startTime));

        // Without series processing the mode becomes 2, so preview frames are ignored and
        // recognition starts only from the capture button.
        if (!selectedScenario.seriesProcessMode) {
            captureMode = 2;
        }

        // The wrapper always exists so later calls on it do not fail, but it is initialised and
        // listened to only when the authenticator is used; otherwise uvTorchPresent stays false.
        bleManager = new BLEWrapper(getApplicationContext());

        if (!ProxyFunctionality.isUseAuthenticator()) return;

        bleManager.initializeBleManager();
        bleManager.addCallback(bleManagerCallbacks);
        // A UV torch scenario brings the torch status groups above the preview and checks the
        // Bluetooth state.
        if (selectedScenario.uvTorch) {
            uvTorchPresent = true;
            torchStatusLl.bringToFront();
            torchStatusLeftLl.bringToFront();
            torchStatusRightLl.bringToFront();
            verifyBleState();
        }
    }

    /**
     * Called by the camera fragment when the open attempt ends. A failed open releases the
     * detector, sends action 3 with a permission error and finishes; a successful one enables
     * orientation tracking, sets each button from the settings and camera capability, picks the
     * starting rotation and wires behaviour. An empty or unknown scenario finishes silently,
     * before the open result is even checked.
     */
    @Override
    public void onCameraOpened(boolean isOpen) {

        if (!isOpen) {
            detector.release();
            mDetectorReleased = true;
        }

        if (DocumentReader.Instance().processParams().scenario.isEmpty()) {
            finish();
            return;
        }
        selectedScenario = DocumentReader.Instance().getScenario(DocumentReader.Instance().processParams().scenario);

        if (selectedScenario == null) {
            finish();
            return;
        }

        if (!isOpen) {
            DocumentReader.Instance().notifyClient(3, new DocReaderStateException(getString(R.string.strApplicationDoNotHavePermission)));
            finish();
            return;
        }

        orientationEventListener.enable();

        if (ProxyFunctionality.isShowCloseButton()) {
            mCloseBtn.setImageDrawable(ProxyParamsCustomization.getCloseButtonDrawable(this));
            mCloseBtn.setVisibility(View.VISIBLE);
        } else {
            mCloseBtn.setVisibility(View.INVISIBLE);
        }

        // The torch button shows only when the camera has a torch and the settings allow it.
        if (cameraFragment.checkIfTorchAvailable() && ProxyFunctionality.isShowTorchButton()) {
            mLightBtn.setImageDrawable(getFlashLightButtonImageResource(isLightOn));
            mLightBtn.setVisibility(View.VISIBLE);
        } else {
            mLightBtn.setVisibility(View.INVISIBLE);
        }

        mCaptureBtn.setImageDrawable(ProxyParamsCustomization.getCaptureButtonDrawable(this));
        // The capture button is not shown here; setUpHandlerForShowCaptureButton reveals it after
        // the configured delay from start.
        if (ProxyFunctionality.isShowCaptureButton(uvTorchPresent, selectedScenario.seriesProcessMode)) {
            setUpHandlerForShowCaptureButton(ProxyFunctionality.getShowCaptureButtonDelayFromStart(selectedScenario.seriesProcessMode));
        }

        // The swap button appears only with more than one camera; camId is synced with the camera
        // the fragment actually opened.
        if (ProxyFunctionality.isShowCameraSwitchButton() && camCount > 1) {
            camId = cameraFragment.getCamId();
            mCameraSwapBtn.setImageDrawable(ProxyParamsCustomization.getCameraSwitchButtonDrawable(this));
            mCameraSwapBtn.setVisibility(View.VISIBLE);
        } else {
            mCameraSwapBtn.setVisibility(View.INVISIBLE);
        }
        mFrameOrientation = selectedScenario.frameOrientation;

        // The change-frame button shows only when a frame exists; with "none" there is nothing to
        // resize.
        cropFrame = ProxyFunctionality.getCameraFrame(selectedScenario, DocumentReader.Instance().processParams().isManualCropAvailable());
        mChangeFrameBtn.setImageDrawable(getFrameButtonImageResource(cropFrame));
        if (ProxyFunctionality.isShowChangeFrameButton() && !cropFrame.equals("none")) {
            mChangeFrameBtn.setVisibility(View.VISIBLE);
        }

        // Starting rotation: screen orientation setting 1 or a left-landscape frame gives 0,
        // setting 2 or a right-landscape frame gives 90, otherwise the current value stays. The
        // first test wins, so setting 1 with a right-landscape frame still gives 0.
        if ((ProxyFunctionality.getOrientation() == 1) || (mFrameOrientation == FrameOrientation.LANDSCAPE_LEFT)) {
            mCurrentDegrees = 0;
        } else if ((ProxyFunctionality.getOrientation() == 2) || (mFrameOrientation == FrameOrientation.LANDSCAPE_RIGHT)) {
            mCurrentDegrees = 90;
        }

        initElementsBehavior();

        // Drawing is posted to HANDLER, so it runs after this callback and initElementsBehavior
        // have returned.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                drawFrame(mCurrentDegrees);
                setUIRotation(mCurrentDegrees);
            }
        });
    }

    /**
     * Sets the first status message, applies the customization and attaches button, touch-focus
     * and sensor behaviour; called once from onCameraOpened.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initElementsBehavior() {

        // Modes 1 and 2 wait for the user, so the instruction stays on screen with no clear timer.
        if (captureMode == 1 || captureMode == 2) {
            setMessageText(true, getString(R.string.strPlaceDocumentInFrame), SCREEN_CLEAR_DELAY_FOREVER);
        }

        // Call customization first time
        performCustomization();

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close sends action 2 to the client before finishing.
                DocumentReader.Instance().notifyClient(2, null);
                finish();
            }
        });

        mLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The torch state is toggled locally and pushed to the fragment; the icon follows
                // the new state.
                isLightOn = !isLightOn;
                cameraFragment.flashLight(isLightOn);
                mLightBtn.setImageDrawable(getFlashLightButtonImageResource(isLightOn));
            }
        });

        mCaptureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In mode 1 the first press only switches to mode 0, which lets onFrame start
                // processing preview frames; no photo is taken.
                if (captureMode == 1) {
                    captureMode = 0;
                    return;
                }

                // Buttons, orientation and sensors are frozen before the shot so rotation and
                // motion cannot change the frame geometry while the photo is handled.
                disableUI();
                mIsImgCapture = true;
                cameraFragment.takePicture(new RegCameraFragment.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        blinkOnShutter();
                    }
                }, new RegCameraFragment.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data) {
                        // A dedicated capture-button scenario, when set, replaces the current one
                        // for this photo only.
                        String captureButtonScenario = DocumentReader.Instance().processParams().getScenario();
                        if (DocumentReader.Instance().processParams().captureButtonScenario != null) {
                            captureButtonScenario = DocumentReader.Instance().processParams().captureButtonScenario;
                        }

                        processPictureTaken(data, captureButtonScenario);
                    }
                });
            }
        });

        mSkipPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip page sends action 1 to the client before finishing.
                DocumentReader.Instance().notifyClient(1, null);
                finish();
            }
        });

        // The focus marker fades one second after it is drawn.
        mOverlayFocusView.setFadeAfter(1000);
        mOverlayFocusView.setStrokeWidth(4);
        mOverlayFrameView.setCornerRadius(0.0f);

        mOverlayFocusView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Only the finger lift triggers focusing; every event is consumed, so the overlay
                // never passes touches on.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return true;

                // The tap point in overlay coordinates is used for the marker and to test that the
                // tap lies strictly inside the clipping rect; taps on its border or outside, or
                // without autofocus support, draw nothing.
                final int focusX = (int) event.getX();
                final int focusY = (int) event.getY();

                final int focusSize = (int) getResources().getDimension(R.dimen.reg_auto_focus_square_size);

                //If the frame is supported and it is pressed inside the frame, then you can focus.
                if (cameraFragment.checkIsAutoFocusAvailable() && mOverlayFrameView.getClippingRect() != null
                        && focusY > mOverlayFrameView.getClippingRect().top && focusY < mOverlayFrameView.getClippingRect().bottom
                        && focusX > mOverlayFrameView.getClippingRect().left && focusX < mOverlayFrameView.getClippingRect().right) {

                    // Yellow marks a pending focus; the callback redraws it green on success or
                    // red on failure, passing true for the second draw.
                    mOverlayFocusView.setDrawingColor(Color.YELLOW);
                    mOverlayFocusView.drawRect(focusX, focusY, focusSize, focusSize);

                    cameraFragment.autoFocus(new RegCameraFragment.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success) {
                            if (success) {
                                mOverlayFocusView.setDrawingColor(getResources().getColor(R.color.reg_green_ok));
                                mOverlayFocusView.drawRect(focusX, focusY, focusSize, focusSize, true);
                            } else {
                                mOverlayFocusView.setDrawingColor(getResources().getColor(R.color.reg_red_fail));
                                mOverlayFocusView.drawRect(focusX, focusY, focusSize, focusSize, true);
                            }
                        }
                    });
                }
                return true;
            }
        });

        mChangeFrameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between "max" and the scenario's default frame; rotation and frame are
                // reapplied so the new frame size shows at once.
                cropFrame = cropFrame.equals("max") ? ProxyFunctionality.getDefaultCameraFrame(selectedScenario, DocumentReader.Instance().processParams().isManualCropAvailable()) : "max";
                mChangeFrameBtn.setImageDrawable(getFrameButtonImageResource(cropFrame));
                setUIRotation(mCurrentDegrees);
                drawFrame(mCurrentDegrees);
            }
        });

        mCameraSwapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through cameras; with two cameras, index 1 moves to 2 and wraps to 0.
                camId++;
                if (camId >= camCount) {
                    camId = 0;
                }
                // The torch state resets to off for the new camera, and fragment parameters are
                // reapplied before switching.
                isLightOn = false;

                setCameraFragmentParameters();

                cameraFragment.switchCamera(camId);
                mLightBtn.setImageDrawable(getFlashLightButtonImageResource(isLightOn));
            }
        });

        // The light sensor is always looked up, the accelerometer only when motion control is on;
        // onResume registers them, so a sensor that is null simply stays unregistered.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (ProxyFunctionality.isVideoCaptureMotionControl()) {
                mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            }
        }
    }

    /**
     * Registers the available sensors and reopens the recognition gate, unless the torch help
     * dialog is showing; then the gate stays closed until onDismiss.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mSensorAccelerometer != null && mSensorManager != null) {
            mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (mLightSensor != null && mSensorManager != null)
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);

        if (btDeviceHelpFragment == null || !btDeviceHelpFragment.isVisible())
            recognitionTaskFrame(true);
    }

    /**
     * Stops orientation and sensor input, closes the recognition gate and clears the stash, turns
     * the torch off and releases the face detector; mDetectorReleased then keeps getFaceMetadata
     * from calling it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        orientationEventListener.disable();
        if (mSensorAccelerometer != null)
            mSensorManager.unregisterListener(this, mSensorAccelerometer);
        if (mLightSensor != null)
            mSensorManager.unregisterListener(this, mLightSensor);

        recognitionTaskFrame(false);
        cameraFragment.flashLight(false);
        isLightOn = false;
        mLightBtn.setImageDrawable(getFlashLightButtonImageResource(false));

        detector.release();
        mDetectorReleased = true;
    }

    /**
     * Ends Bluetooth use, then cancels every pending HANDLER runnable before dropping the
     * reference, so delayed clears and animation steps do not run against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        completeUsingBle();
        detector = null;
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER = null;
    }

    /**
     * Entry point for each preview frame from the fragment. Each return below drops the frame;
     * only a frame that passes every check reaches the final stage, where the processing status
     * picks single-frame or UV sequence handling.
     */
    @Override
    public void onFrame(byte[] bytes) {
        // Modes 1 and 2 leave preview frames unused.
        if (captureMode == 1 || captureMode == 2) {
            return;
        }
        RegulaLog.d("Frame arrived from Fragment");

        // Warm-up: the first dropped frame also sets the looking-for-document text, unless a UV
        // torch is expected but not yet connected, and draws the frame.
        if (mSkippedFrames < SKIP_FRAMES_THRESHOLD) {
            RegulaLog.d("Skipping frame " + mSkippedFrames + " of " + SKIP_FRAMES_THRESHOLD);

            if (mSkippedFrames == 0) {
                if (!uvTorchPresent || bleManager.isConnected()) {
                    setMessageText(true, getString(R.string.strLookingDocument));
                }
                drawFrame(mCurrentDegrees);
            }

            // Counter updated under the mutex; the return inside the block releases it.
            synchronized (mutex) {
                mSkippedFrames++;
                return;
            }
        }

        // Status 1 means the last task completed the session, so late frames are ignored.
        if (mCurrentProcessingStatus == 1) {
            RegulaLog.d("onFrame: Preview frame when completed already, ignoring");
            return;
        }

        // Motion drops frames only while validation is on; during the UV sequence it is off so the
        // armed captures are not missed.
        if (mIsDeviceMoving && isFramesValidation) {
            RegulaLog.d("onFrame: Device is moving, ignoring");
            return;
        }

        if (mPageTurning) {
            RegulaLog.d("onFrame: Page turn pause, ignoring");
            return;
        }

        if (animationShowing) {
            RegulaLog.d("onFrame: Animation pause, ignoring");
            return;
        }

        // Torch checks: frames wait while the torch is being searched for or connecting.
        if (uvTorchPresent) {
            if (bleManager == null) return;

            if (isSearchBTDevice()) {
                RegulaLog.d("Searching BLE device, pausing");
                return;
            }

            // While connecting or disconnected in status 6, an expired connection time ends the
            // session with action 3.
            if (bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTING || bleManager.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                RegulaLog.d("BLE device is connecting, pausing");
                if (mCurrentProcessingStatus == 6 && bleManager.isConnectionTimeExpired()) {
                    DocumentReader.Instance().notifyClient(3, new DocReaderStateException("BLE device is not connected or lost connection"));
                    finish();
                }
                return;
            }

            // In status 6 with the torch connected and idle but a UV image still missing, all
            // three images are cleared and a new flashing cycle starts; this frame itself is not
            // used.
            if (mCurrentProcessingStatus == 6 &&
                    bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTED &&
                    !bleManager.isFlashing() && !bleManager.isCommandWriting() &&
                    (mUvL1Image == null || mUvL2Image == null)) {
                mUvL1Image = mUvL2Image = mWhiteL2Image = null;
                startUVWhiteImageProcess();
                return;
            }
        }

        // Nothing is processed until the fragment reports both its resolution and settings updates
        // done.
        if (cameraFragment.isUpdateResolutionCompleted() && cameraFragment.isUpdateSettingsCompleted()) {
            if (mCurrentProcessingStatus == 6) {
                // Status 6: each frame may fill one of the three slots; once all three are present
                // and no task runs, they go out together with the in-process frame.
                if (processFindingCoupleImages(bytes)) {
                    if (recognitionTaskFinishedWithoutFrame) {
                        recognizeSerialImages(mInProcessFrame, mUvL1Image, mUvL2Image, mWhiteL2Image);
                        isFramesValidation = true;
                    }
                }
            } else if (mCurrentProcessingStatus == 0) {
                // Status 0: the frame is wrapped with light type 6, page index 0 and exposure 0
                // and saved as the newest frame. If no task runs it is sent now and the stash
                // cleared; otherwise it waits for onCompleted.
                ImageData imageData = generateImageData(bytes, 6, 0, 0);

                synchronized (mutex) {
                    mLastReceivedFrame = imageData;
                    RegulaLog.d("onFrame: last frame saved to memory");
                }
                if (recognitionTaskFinishedWithoutFrame) {
                    RegulaLog.d("onFrame: starting frame processing from camera");
                    recognizeImageProcessing(imageData);
                    mLastReceivedFrame = null;
                }
            }
        }
    }

    /**
     * Reports the frame validation flag, which is false only during the UV flashing sequence.
     */
    @Override
    public boolean isFocusMoving() {
        return isFramesValidation;
    }

    /**
     * Scores device motion from linear acceleration. The score is the change in x+y+z divided by
     * elapsed milliseconds, times 10000: a change of 0.9 over 40 ms gives 225, above 150, so the
     * device counts as moving and the keep-still message shows.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (captureMode == 1 || captureMode == 2) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Samples less than 30 ms after the last scored one clear the moving flag without
            // moving the baseline; lastUpdate and the last_* values change only when a score is
            // computed.
            long curTime = System.currentTimeMillis();
            if ((curTime - lastUpdate) > 30) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
                if (speed > SHAKE_THRESHOLD) {
                    synchronized (mutex) {
                        mIsDeviceMoving = true;
                    }
                    setMessageText(false, getString(R.string.strKeepDeviceStill));
                } else {
                    synchronized (mutex) {
                        mIsDeviceMoving = false;
                    }
                }
                last_x = x;
                last_y = y;
                last_z = z;
            } else {
                synchronized (mutex) {
                    mIsDeviceMoving = false;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stores the new intent so later getIntent calls see it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void performRequestFromCore(RequestResponseData responseData, boolean isSync, String hash) {

    }

    /**
     * Completion callback for frame and batch recognition. It records the action as the processing
     * status, handles action 1 by finishing or taking a final photo, and actions 0 and 6 by
     * updating resolution (6 also restarts flashing). It then updates messages, autofocus and
     * frame highlight from the results, notifies the client, and finally sends the stashed frame
     * (action 0) or reopens the gate.
     */
    @Override
    public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
        RegulaLog.d("onFrameProcessingCompleted: action, " + action + ", error: " + error);

        // Checked before the status changes: ending a UV round clears the three images so the next
        // round collects fresh ones.
        if (mCurrentProcessingStatus == 6) {
            mUvL1Image = mUvL2Image = mWhiteL2Image = null;
        }

        synchronized (mutex) {
            mCurrentProcessingStatus = action;
        }

        // Action 1 with picture-on-bounds enabled takes a still photo instead of finishing; a
        // saved scenario is restored first and the status reset to 0.
        if (action == 1) {
            if (ProxyFunctionality.isPictureOnBoundsReady()) {
                if (DocumentReader.Instance().savedScenario != null && !DocumentReader.Instance().savedScenario.isEmpty()) {
                    DocumentReader.Instance().processParams().setScenario(DocumentReader.Instance().savedScenario);
                    DocumentReader.Instance().savedScenario = null;
                    mCurrentProcessingStatus = 0;
                }
                disableUI();
                mIsImgCapture = true;
                cameraFragment.takePicture(new RegCameraFragment.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        blinkOnShutter();
                    }
                }, new RegCameraFragment.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data) {
                        String curScenario = DocumentReader.Instance().processParams().getScenario();
                        processPictureTaken(data, curScenario);
                    }
                });
                return;
            }

            // Without picture-on-bounds, the results go straight to handleCompletion.
            handleCompletion(results);
            return;
        }

        // The results decide whether the fragment switches to high-resolution frames; action 6
        // also restarts torch flashing for the UV sequence.
        if (action == 0 || action == 6) {
            if (results != null) {
                if (cameraFragment != null) {
                    cameraFragment.updateFrameResolutionSize(results.highResolution);
                }
                if (action == 6) {
                    startUVWhiteImageProcess();
                }
            }
        }

        int newTag = OverlayFrameViewState.DEFAULT;

        // set doc position status
        if (results != null) {

            // The processing text shows only when a document position and at least one JSON result
            // exist; metadata, if enabled, shows the perspective angle for SCREEN_CLEAR_DELAY.
            if (results.documentPosition != null && results.jsonResult != null && results.jsonResult.results.size() > 0) {
                setMessageText(true, getString(R.string.strProcessingDocument));
                if (ProxyFunctionality.isDisplayMetaData()) {
                    String metadataText = "Perspective angle: " + results.documentPosition.objIntAngleDev;
                    mCurrentMetadataTv.setVisibility(View.VISIBLE);
                    mCurrentMetadataTv.setText(metadataText + "");
                    HANDLER.removeCallbacks(clearMetaDataTextRunnable);
                    HANDLER.postDelayed(clearMetaDataTextRunnable, SCREEN_CLEAR_DELAY);
                }
            }

            // Angle is tested before area, so a document both tilted and small gets only the tilt
            // message: angle 7 shows hold-straight, angle 3 with area 40 shows too-small. Any
            // position at all marks the frame active.
            boolean allowAutoFocus = true;
            if (results.documentPosition != null) {
                RegulaLog.d("Document tilt angle:" + results.documentPosition.objIntAngleDev);
                RegulaLog.d("Document occupied area:" + results.documentPosition.objArea);

                if (results.documentPosition.objIntAngleDev > OBJ_ANGLE_MAX) {
                    allowAutoFocus = false;
                    setMessageText(false, getString(R.string.strHoldDocumentStraight));
                } else if (results.documentPosition.objArea < OBJ_AREA_MIN) {
                    allowAutoFocus = false;
                    setMessageText(false, getString(R.string.strDocumentTooSmall));
                }

                newTag = OverlayFrameViewState.ACTIVE;
            }

            // With quality result 1 equal to 0, focus targets the document's center and size, or
            // the whole view when there is no position; otherwise, if quality result 0 equals 0,
            // the glare message shows.
            if (allowAutoFocus) {
                if (results.getQualityResult(1) == 0) {
                    if (results.documentPosition != null) {
                        cameraFragment.autoFocus(results.documentPosition.center.x,
                                results.documentPosition.center.y, results.documentPosition.width,
                                results.documentPosition.height, null);
                    } else {
                        cameraFragment.autoFocus(null);
                    }
                } else if (results.getQualityResult(0) == 0) {
                    setMessageText(false, getString(R.string.strGlaresOnDocument));
                }
            }
        }

        // Redrawn only on a change, so repeated identical states do not redraw the frame.
        if (newTag != mCurrentDocPositionStatus) {
            synchronized (mutex) {
                mCurrentDocPositionStatus = newTag;
            }
            drawFrame(mCurrentDegrees);
        }

        // Send broadcast with action and results to the client application
        if (action == 0) {
            if (results != null && results.documentPosition != null) {
                DocumentReader.Instance().notifyClient(action, error);
            }
        } else {
            DocumentReader.Instance().notifyClient(action, error);
        }

        // Action 0 sends the stashed frame; with none stashed, recognizeImageProcessing reopens
        // the gate. Any other action reopens it directly.
        synchronized (mutex) {
            ImageData imageData = mLastReceivedFrame;

            if (action == 0) {
                RegulaLog.d("onCompleted: starting to process frame from memory");
                recognizeImageProcessing(imageData);
                mLastReceivedFrame = null;
            } else {
                RegulaLog.d("onCompleted: finished with status " + action);
                recognitionTaskFinishedWithoutFrame = true;
            }
        }
    }

    /**
     * Decodes a still photo, maps the on-screen frame onto it, runs recognition under the given
     * scenario and passes the results to handleCompletion.
     */
    private void processPictureTaken(byte[] data, String scenario) {
        final Bitmap bmp = Common.decodeSampledBitmapFromByteArray(data, cameraFragment.getPictureWidth(), cameraFragment.getPictureHeight());
        ImageInputParam imageInputParam = getParams(cropFrame, bmp.getWidth(), bmp.getHeight(), 254);
        // The screen rect is converted to camera UI coordinates and scaled across axes, since the
        // photo lies rotated relative to the UI. For a 4000x3000 photo on a 1080x1920 view, xRatio
        // is about 2.78 and yRatio about 2.08, so a frame top of 400 gives frameLeft 833.
        if (!cropFrame.equals("none")) {
            Rect clippingRect = mOverlayFrameView.getClippingRect();
            int cameraOrientation = cameraFragment.getCameraOrientation();
            Rect frameRect = Common.convertRect(clippingRect, mOverlayFrameView, mCameraUi, cameraOrientation == 270);

            float xRatio = (float) bmp.getHeight() / (float) mCameraUi.getWidth();
            float yRatio = (float) bmp.getWidth() / (float) mCameraUi.getHeight();

            imageInputParam.frameLeft = (int) ((float) frameRect.top * yRatio);
            imageInputParam.frameRight = (int) ((float) frameRect.bottom * yRatio);

            imageInputParam.frameTop = (int) ((float) frameRect.left * xRatio);
            imageInputParam.frameBottom = (int) ((float) frameRect.right * xRatio);
        }

        // The scenario is swapped for this call; the callback restores the previous one only when
        // a capture-button scenario is set.
        final String prevScenario = DocumentReader.Instance().processParams().getScenario();
        DocumentReader.Instance().processParams().setScenario(scenario);

        DocumentReader.Instance().recognizeImage(bmp, imageInputParam, new IDocumentReaderCompletion() {
            @Override
            public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
                if (DocumentReader.Instance().processParams().captureButtonScenario != null) {
                    DocumentReader.Instance().processParams().setScenario(prevScenario);
                }

                // The bitmap is recycled once recognition has reported back, so it must not be
                // touched after this.
                bmp.recycle();

                handleCompletion(results);
            }
        });
    }

    /**
     * Disables the buttons and stops orientation and sensor input before a still capture;
     * handleCompletion finishes the activity after a photo, so nothing here re-enables them.
     */
    private void disableUI() {
        mCaptureBtn.setEnabled(false);
        mLightBtn.setEnabled(false);
        mCloseBtn.setEnabled(false);
        mCameraSwapBtn.setEnabled(false);

        synchronized (mutex) {
            if (orientationEventListener != null)
                orientationEventListener.disable();
            if (mSensorAccelerometer != null)
                mSensorManager.unregisterListener(this, mSensorAccelerometer);
            if (mLightSensor != null)
                mSensorManager.unregisterListener(this, mLightSensor);
        }
    }

    /**
     * Decides what follows a finished recognition: another page, manual crop, or the end of the
     * session with a finish.
     */
    private void handleCompletion(DocumentReaderResults results) {
        if (results != null) {
            // A scenario with multiPageOff equal to 1 counts as single page.
            boolean singlePage = false;

            if (!DocumentReader.Instance().processParams().getScenario().isEmpty()) {
                DocumentReaderScenarioFull scenario = DocumentReader.Instance().getScenario(DocumentReader.Instance().processParams().getScenario());
                if (scenario != null && scenario.multiPageOff == 1) {
                    singlePage = true;
                }
            }
            // Next page when multipage processing is on, this was not a still photo and the
            // results report more pages. The client gets action 8, the reader starts a new page,
            // frames pause for three half flip times (by animation or timer), and status and gate
            // reset for the next page.
            if (!singlePage && !mIsImgCapture && DocumentReader.Instance().processParams().multipageProcessing && results.morePagesAvailable != 0) {
                RegulaLog.d("Visual Processing finished: More pages available for document");
                DocumentReader.Instance().notifyClient(8, null);
                DocumentReader.Instance().startNewPage();
                synchronized (mutex) {
                    setMessageText(false, getString(R.string.strPresentNextPage), getResources().getInteger(R.integer.reg_card_flip_time_half) * 3);
                    mPageTurning = true;
                }
                if (ProxyParamsCustomization.isShowNextPageAnimation()) {
                    showFlipAnimation();
                } else {
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mutex) {
                                mPageTurning = false;
                            }
                        }
                    }, getResources().getInteger(R.integer.reg_card_flip_time_half) * 3);
                }
                if (ProxyFunctionality.isShowSkipNextPageButton()) {
                    mSkipPageBtn.setVisibility(View.VISIBLE);
                }
                synchronized (mutex) {
                    mCurrentDocPositionStatus = OverlayFrameViewState.DEFAULT;
                    mCurrentProcessingStatus = 0;
                }
                drawFrame(mCurrentDegrees);
                recognitionTaskFinishedWithoutFrame = true;
                return;
            }
        }

        // With manual crop available and results present, the completion callback is taken before
        // unregistering so the crop screen can report through it; without results the client gets
        // action 1.
        if (DocumentReader.Instance().processParams().isManualCropAvailable()) {
            if (results != null) {
                IDocumentReaderCompletion callback = DocumentReader.Instance().documentReaderCompletion;
                DocumentReader.Instance().unregisterReceiver();
                DocumentReader.Instance().startManualCrop(this, callback);
            } else {
                DocumentReader.Instance().notifyClient(1, null);
            }
        } else {
            RegulaLog.d("Processing finished: sending broadcast");
            DocumentReader.Instance().notifyClient(1, null);
        }

        // Finish activity
        RegulaLog.d("Processing finished: closing CaptureActivity");
        finish();
    }

    /**
     * Shows processing text with no clear timer and the loading bar, and flashes the focus overlay
     * white, fading it out over 250 ms as shutter feedback.
     */
    private void blinkOnShutter() {
        setMessageText(true, getString(R.string.strPhotoProcessing), SCREEN_CLEAR_DELAY_FOREVER);
        mLoadingBar.setVisibility(View.VISIBLE);
        mOverlayFocusView.setBackgroundColor(Color.WHITE);
        mOverlayFocusView.animate().alpha(0f).setDuration(250).start();
    }

    /**
     * Maps the listener angle to a UI rotation allowed by the frame orientation and the screen
     * orientation setting. Near 0 or 180 a portrait frame gives 90 only with setting 2; near 90 it
     * gives -90, near 270 it gives 90, both only with setting 0 or 2. A right-landscape frame
     * gives -90 near 90 and 90 elsewhere, any other frame 0. The unknown angle -1 keeps the
     * current rotation.
     */
    private void orientationChanged(int orientation) {
        synchronized (mutex) {
            int degrees;

            // maps the device rotation to the UI rotation allowed by the frame and screen orientation
            if ((orientation > 315 && orientation <= 360) || (orientation >= 0 && orientation <= 45)) {
                if (mFrameOrientation == FrameOrientation.PORTRAIT) {
                    degrees = ProxyFunctionality.getOrientation() == 2 ? 90 : 0;
                } else if (mFrameOrientation == FrameOrientation.LANDSCAPE_RIGHT) {
                    degrees = 90;
                } else {
                    degrees = 0;
                }
            } else if (orientation > 45 && orientation <= 135) {
                if (mFrameOrientation == FrameOrientation.PORTRAIT) {
                    int screenOrientation = ProxyFunctionality.getOrientation();
                    degrees = (screenOrientation == 0 || screenOrientation == 2) ? -90 : 0;
                } else if (mFrameOrientation == FrameOrientation.LANDSCAPE_RIGHT) {
                    degrees = -90;
                } else {
                    degrees = 0;
                }
            } else if (orientation > 135 && orientation <= 225) {
                if (mFrameOrientation == FrameOrientation.PORTRAIT) {
                    degrees = ProxyFunctionality.getOrientation() == 2 ? 90 : 0;
                } else if (mFrameOrientation == FrameOrientation.LANDSCAPE_RIGHT) {
                    degrees = 90;
                } else {
                    degrees = 0;
                }
            } else if (orientation > 225 && orientation <= 315) {
                if (mFrameOrientation == FrameOrientation.PORTRAIT) {
                    int screenOrientation = ProxyFunctionality.getOrientation();
                    degrees = (screenOrientation == 0 || screenOrientation == 2) ? 90 : 0;
                } else if (mFrameOrientation == FrameOrientation.LANDSCAPE_RIGHT) {
                    degrees = 90;
                } else {
                    degrees = 0;
                }
            } else {
                degrees = mCurrentDegrees;
            }
            // Only a change rotates the widgets and redraws, all under the mutex.
            if (degrees != mCurrentDegrees) {
                mCurrentDegrees = degrees;
                setUIRotation(degrees);
                drawFrame(degrees);
            }
        }
    }

    /**
     * Hides every status, result and metadata view, then for the given rotation shows one status
     * view, picks which views receive result and metadata text, sets the frame aspect ratio and
     * places torch and custom label views. The default case covers 0 and any value other than 90
     * or -90.
     */
    private void setUIRotation(int degrees) {
        int visibility = ProxyParamsCustomization.isShowStatusMessages() ? View.VISIBLE : View.INVISIBLE;

        mInfoTextViewClock.setVisibility(View.GONE);
        mCurrentStatusTvClock.setVisibility(View.GONE);
        mInfoTextViewCounter.setVisibility(View.GONE);
        mCurrentStatusTvCounter.setVisibility(View.GONE);
        mInfoTextViewPort.setVisibility(View.INVISIBLE);
        mCurrentStatusTvPort.setVisibility(View.GONE);
        mFloatingCurrentStatusTv.setVisibility(View.GONE);
        mFloatingCurrentLandscapeCounterTextView.setVisibility(View.GONE);
        mFloatingCurrentLandscapeClockTextView.setVisibility(View.GONE);
        mFloatingInfoTextView.setVisibility(View.GONE);
        mFloatingInfoLandscapeClockTextView.setVisibility(View.GONE);
        mFloatingInfoLandscapeCounterTextView.setVisibility(View.GONE);
        mMetaDataPortTv.setVisibility(View.GONE);
        mMetaDataClockTv.setVisibility(View.GONE);
        mMetaDataCounterTv.setVisibility(View.GONE);

        // Without a scenario only the hiding, the margins and the widget rotation run.
        if (selectedScenario != null) {

            switch (degrees) {
                default:
                    if (ProxyFunctionality.isDisplayMetaData()) {
                        mCurrentMetadataTv = mMetaDataPortTv;
                    }
                    // A non-negative status multiplier uses the floating view, positioned by
                    // margin below; a negative one uses the fixed view.
                    if (ProxyParamsCustomization.getStatusPositionMultiplier() >= 0) {
                        mFloatingInfoTextView.setVisibility(visibility);
                    } else {
                        mInfoTextViewPort.setVisibility(visibility);
                    }
                    if (ProxyParamsCustomization.getResultStatusPositionMultiplier() >= 0) {
                        mCurrentStatusTv = mFloatingCurrentStatusTv;
                    } else {
                        mCurrentStatusTv = mCurrentStatusTvPort;
                    }
                    mOverlayFrameView.setDocFrameRatio(getFrameRatio(FrameOrientation.PORTRAIT));
                    if (uvTorchPresent) {
                        torchStatusLeftLl.setVisibility(View.INVISIBLE);
                        torchStatusRightLl.setVisibility(View.INVISIBLE);
                        torchStatusLl.setVisibility(View.VISIBLE);
                    }

                    if (ProxyParamsCustomization.getCustomLabelStatus() != null) {
                        mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                        mCustomLabelPortraitTv.setVisibility(View.VISIBLE);
                        mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                    } else {
                        mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                        mCustomLabelPortraitTv.setVisibility(View.GONE);
                        mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                    }
                    break;

                // -90 uses the counter-side views and the right-landscape frame ratio.
                case -90:
                    if (ProxyFunctionality.isDisplayMetaData()) {
                        mCurrentMetadataTv = mMetaDataCounterTv;
                    }
                    if (ProxyParamsCustomization.getStatusPositionMultiplier() >= 0) {
                        mFloatingInfoLandscapeCounterTextView.setVisibility(visibility);
                    } else {
                        mInfoTextViewCounter.setVisibility(visibility);
                    }
                    if (ProxyParamsCustomization.getResultStatusPositionMultiplier() >= 0) {
                        mCurrentStatusTv = mFloatingCurrentLandscapeCounterTextView;
                    } else {
                        mCurrentStatusTv = mCurrentStatusTvCounter;
                    }
                    mOverlayFrameView.setDocFrameRatio(getFrameRatio(FrameOrientation.LANDSCAPE_RIGHT));
                    if (uvTorchPresent) {
                        torchStatusLeftLl.setVisibility(View.VISIBLE);
                        torchStatusRightLl.setVisibility(View.INVISIBLE);
                        torchStatusLl.setVisibility(View.INVISIBLE);
                    }

                    if (ProxyParamsCustomization.getCustomLabelStatus() != null) {
                        mCustomLabelLandscapeLeftTv.setVisibility(View.VISIBLE);
                        mCustomLabelPortraitTv.setVisibility(View.GONE);
                        mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                    } else {
                        mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                        mCustomLabelPortraitTv.setVisibility(View.GONE);
                        mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                    }
                    break;

                // 90 uses the clock-side views and the left-landscape frame ratio.
                case 90:
                    if (ProxyFunctionality.isDisplayMetaData()) {
                        mCurrentMetadataTv = mMetaDataClockTv;
                    }
                    if (ProxyParamsCustomization.getStatusPositionMultiplier() >= 0) {
                        mFloatingInfoLandscapeClockTextView.setVisibility(visibility);
                    } else {
                        mInfoTextViewClock.setVisibility(visibility);
                    }
                    if (ProxyParamsCustomization.getResultStatusPositionMultiplier() >= 0) {
                        mCurrentStatusTv = mFloatingCurrentLandscapeClockTextView;
                    } else {
                        mCurrentStatusTv = mCurrentStatusTvClock;
                    }
                    mOverlayFrameView.setDocFrameRatio(getFrameRatio(FrameOrientation.LANDSCAPE_LEFT));
                    if (uvTorchPresent) {
                        torchStatusLeftLl.setVisibility(View.INVISIBLE);
                        torchStatusRightLl.setVisibility(View.VISIBLE);
                        torchStatusLl.setVisibility(View.INVISIBLE);
                    }
                    if (ProxyParamsCustomization.getCustomLabelStatus() != null) {
                        mCustomLabelLandscapeRightTv.setVisibility(View.VISIBLE);
                        mCustomLabelPortraitTv.setVisibility(View.GONE);
                        mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                    } else {
                        mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                        mCustomLabelPortraitTv.setVisibility(View.GONE);
                        mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        // Margins come from the overlay's measured size once the view runs this. A multiplier of
        // 0.5 on a 1000 px wide overlay gives a 250 px side margin; negative multipliers count as
        // 0.
        mOverlayFrameView.post(new Runnable() {
            @Override
            public void run() {
                double statusPositionMultiplier = ProxyParamsCustomization.getStatusPositionMultiplier() >= 0 ? ProxyParamsCustomization.getStatusPositionMultiplier() : 0;
                double resultStatusPositionMultiplier = ProxyParamsCustomization.getResultStatusPositionMultiplier() >= 0 ? ProxyParamsCustomization.getResultStatusPositionMultiplier() : 0;

                double statusMarginX = (mOverlayFrameView.getMeasuredWidth() / 2.0) * statusPositionMultiplier;
                double statusMarginY = (mOverlayFrameView.getMeasuredHeight() / 2.0) * statusPositionMultiplier;

                double resultStatusMarginX = (mOverlayFrameView.getMeasuredWidth() / 2.0) * resultStatusPositionMultiplier;
                double resultStatusMarginY = (mOverlayFrameView.getMeasuredHeight() / 2.0) * resultStatusPositionMultiplier;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFloatingInfoLandscapeClockTextView.getLayoutParams();
                lp.rightMargin = (int) statusMarginX;
                mFloatingInfoLandscapeClockTextView.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) mFloatingCurrentLandscapeClockTextView.getLayoutParams();
                lp.rightMargin = (int) resultStatusMarginX;
                mFloatingCurrentLandscapeClockTextView.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) mFloatingInfoLandscapeCounterTextView.getLayoutParams();
                lp.leftMargin = (int) statusMarginX;
                mFloatingInfoLandscapeCounterTextView.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) mFloatingCurrentLandscapeCounterTextView.getLayoutParams();
                lp.leftMargin = (int) resultStatusMarginX;
                mFloatingCurrentLandscapeCounterTextView.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) mFloatingInfoTextView.getLayoutParams();
                lp.topMargin = (int) statusMarginY;
                mFloatingInfoTextView.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) mFloatingCurrentStatusTv.getLayoutParams();
                lp.topMargin = (int) resultStatusMarginY;
                mFloatingCurrentStatusTv.setLayoutParams(lp);

                updateCustomStatusLabelPosition();
                updateMetadataLabelPosition();
            }
        });

        // A rotation during the help animation removes the animation view rather than rotating it.
        if (animationShowing) {
            mSlideInAnimationIv.clearAnimation();
            mSlideInAnimationIv.setVisibility(View.GONE);
        }
        // Buttons and flip views turn with the UI while the layout itself stays fixed.
        mFlipInAnimationIv.setRotation(degrees);
        mFlipOutAnimationIv.setRotation(degrees);
        mSkipPageBtn.setRotation(degrees);
        mCameraSwapBtn.setRotation(degrees);
        mCloseBtn.setRotation(degrees);
        mCaptureBtn.setRotation(degrees);
        mChangeFrameBtn.setRotation(degrees);
        mLightBtn.setRotation(degrees);
    }

    /**
     * Redraws the overlay frame for a rotation, applies the customization's frame style,
     * background mask and offsets, and schedules the help animation.
     */
    private void drawFrame(int orientation) {
        // Nothing to draw until onCameraOpened has chosen a crop frame.
        if (cropFrame == null)
            return;
        if (cropFrame.equals("none")) {
            mOverlayFrameView.setDrawingColor(Color.TRANSPARENT);
            mOverlayFrameView.setTag(OverlayFrameViewState.NONE);
        } else {
            // An active frame gets the active color, and the reset runnable is reposted so the
            // color returns to default 1 s after the latest active redraw. Detection also
            // schedules a still-hidden capture button after its from-detect delay.
            if (mCurrentDocPositionStatus == OverlayFrameViewState.ACTIVE) {
                mOverlayFrameView.setDrawingColor(ProxyParamsCustomization.getCameraFrameActiveColor());
                mOverlayFrameView.setTag(OverlayFrameViewState.ACTIVE);
                HANDLER.removeCallbacks(clearFrameColor);
                HANDLER.postDelayed(clearFrameColor, SCREEN_CLEAR_DELAY);

                if (mCaptureBtn.getVisibility() != View.VISIBLE && ProxyFunctionality.isShowCaptureButton(uvTorchPresent, selectedScenario.seriesProcessMode)) {
                    setUpHandlerForShowCaptureButton(ProxyFunctionality.getShowCaptureButtonDelayFromDetect(selectedScenario.seriesProcessMode));
                }
            } else if (((Integer) mOverlayFrameView.getTag()) != OverlayFrameViewState.DEFAULT) {
                // Leaving the active state only updates the tag; the color changes back when
                // clearFrameColor runs.
                mOverlayFrameView.setTag(OverlayFrameViewState.DEFAULT);
            }
            mOverlayFrameView.setStrokeWidth(ProxyParamsCustomization.getCameraFrameBorderWidth(this));
            mOverlayFrameView.setShapeType(ProxyParamsCustomization.getCameraFrameShapeType());
            mOverlayFrameView.setCameraFrameLineLength(ProxyParamsCustomization.getCameraFrameLineLength(this));
            mOverlayFrameView.setCornerRadius(ProxyParamsCustomization.getCameraFrameCornerRadius());
            mOverlayFrameView.setCameraFrameLineCap(ProxyParamsCustomization.getCameraFrameLineCap());
            // Mask alpha is a 0 to 1 fraction scaled to 0 to 255 for the background colors, so 0.5
            // gives 127.
            if (ProxyParamsCustomization.isShowBackgroundMask()) {
                int alpha = (int) (255 * ProxyParamsCustomization.getBackgroundMaskAlpha());
                mTopTextGroup.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
                mButtonLayout.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
                mOverlayFrameView.setAlpha(ProxyParamsCustomization.getBackgroundMaskAlpha());
            } else {
                mTopTextGroup.setBackgroundColor(Color.TRANSPARENT);
                mRightTextGroup.setBackgroundColor(Color.TRANSPARENT);
                mLeftTextGroup.setBackgroundColor(Color.TRANSPARENT);
                mButtonLayout.setBackgroundColor(Color.TRANSPARENT);
                mOverlayFrameView.setAlpha(0);
            }
        }

        mOverlayFrameView.setShowLogo(DocumentReader.Instance().initializationResponse.isShowLogo());

        mOverlayFrameView.setCustomDrawable(ProxyParamsCustomization.getBorderBackgroundImage(this));
        mOverlayFrameView.setFrameSize(cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());
        // When the preview is shorter than its holder, half the gap minus the button bar height
        // (frame) or the top text group height (status) becomes the offset, clamped at 0. For a
        // 2000 px holder, 1600 px preview and 150 px bar, the frame offset is 200 - 150 = 50.
        if (cameraPreviewHolder.getHeight() - cameraFragment.getPreviewHeight() > 0) {

            int cropViewOffsetTop = ((cameraPreviewHolder.getHeight() - cameraFragment.getPreviewHeight()) / 2) - mButtonLayout.getHeight();
            cropViewOffsetTop = cropViewOffsetTop > 0 ? cropViewOffsetTop : 0;

            int statusViewOffsetBottom = ((cameraPreviewHolder.getHeight() - cameraFragment.getPreviewHeight()) / 2) - mTopTextGroup.getHeight();
            statusViewOffsetBottom = statusViewOffsetBottom > 0 ? statusViewOffsetBottom : 0;

            mOverlayFrameView.drawRect(cropFrame, orientation, statusViewOffsetBottom, cropViewOffsetTop, mTopTextGroup.getHeight() / 2);
        } else {
            mOverlayFrameView.drawRect(cropFrame, orientation, 0, 0, 0);
        }

        // Before the delay passes, a delayed redraw is queued that marks it passed; that redraw
        // then starts the help animation once, if enabled.
        if (!animationDelayPassed) {
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (mutex) {
                        animationDelayPassed = true;
                        drawFrame(mCurrentDegrees);
                    }
                }
            }, ANIMATION_DELAY);
        } else {
            if (!wasHelpAnimationShown && ProxyParamsCustomization.isShowHelpAnimation()) {
                wasHelpAnimationShown = true;
                animationShowing = true;
                showAssistAnimation(orientation);
            }
        }
    }

    /**
     * Plays the help animation: the image slides in from off-screen along the axis that matches
     * the rotation, grows to 1.8 times its size, then fades out, each step lasting the scale
     * animation time. It does nothing during a page turn.
     */
    private void showAssistAnimation(final int orientation) {
        if (mPageTurning) {
            return;
        }
        mSlideInAnimationIv.setRotation(orientation);
        mSlideInAnimationIv.setImageDrawable(ProxyParamsCustomization.getHelpAnimationImage(this, selectedScenario));
        mSlideInAnimationIv.clearColorFilter();
        mSlideInAnimationIv.post(new Runnable() {
            @Override
            public void run() {
                mSlideInAnimationIv.clearAnimation();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSlideInAnimationIv.getLayoutParams();
                // The image is sized to half the clipping rect, with width and height swapped when
                // rotated so it matches the turned image.
                if (mOverlayFrameView.getClippingRect() != null) {
                    if (orientation == 0) {
                        lp.height = mOverlayFrameView.getClippingRect().height() / 2;
                        lp.width = mOverlayFrameView.getClippingRect().width() / 2;
                    } else {
                        lp.height = mOverlayFrameView.getClippingRect().width() / 2;
                        lp.width = mOverlayFrameView.getClippingRect().height() / 2;
                    }
                }
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mSlideInAnimationIv.setLayoutParams(lp);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.8f);
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.8f);
                ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(mSlideInAnimationIv, pvhX, pvhY);
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.ALPHA, 0.0f);
                ObjectAnimator slideAnim;
                // Start offsets are twice the view's size (its bottom edge for -90) away from the
                // resting place, moving to 0.
                switch (orientation) {
                    case -90:
                        slideAnim = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.TRANSLATION_Y, mSlideInAnimationIv.getBottom() * 2, 0);
                        break;
                    case 90:
                        slideAnim = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.TRANSLATION_Y, -mSlideInAnimationIv.getHeight() * 2, 0);
                        break;
                    default:
                        slideAnim = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.TRANSLATION_X, -mSlideInAnimationIv.getWidth() * 2, 0);
                }
                slideAnim.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                scaleAnim.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                alphaAnim.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                alphaAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clearing this lets onFrame accept frames again.
                        animationShowing = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                final AnimatorSet objAnimatorSet = new AnimatorSet();
                objAnimatorSet.playSequentially(slideAnim, scaleAnim, alphaAnim);
                // Start is delayed by half the animation time and the view is shown only then, so
                // it does not appear at its resting position before sliding.
                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSlideInAnimationIv.setVisibility(View.VISIBLE);
                        objAnimatorSet.start();
                    }
                }, getResources().getInteger(R.integer.reg_scale_anim_time) / 2);
            }
        });

    }

    /**
     * Plays the next-page card flip: the front image fades in, then the front flips out while the
     * back flips in; frames stay paused until the flip-in ends, when the back image fades away.
     */
    private void showFlipAnimation() {
        mSlideInAnimationIv.clearAnimation();
        mSlideInAnimationIv.animate().alpha(0f).setDuration(300);
        synchronized (mutex) {
            mPageTurning = true;
        }
        AnimatorSet flipOut;
        AnimatorSet flipIn;

        mFlipOutAnimationIv.setImageDrawable(ProxyParamsCustomization.getMultipageAnimationFrontImage(this));
        mFlipInAnimationIv.setImageDrawable(ProxyParamsCustomization.getMultipageAnimationBackImage(this));

        // Portrait and rotated layouts use different flip animators.
        if (mCurrentDegrees == 0) {
            flipOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_out);
            flipIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_in);
        } else {
            flipOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_out_land);
            flipIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_in_land);
        }
        flipIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                synchronized (mutex) {
                    mPageTurning = false;
                }
                mFlipInAnimationIv.animate().alpha(0f).setDuration(getResources().getInteger(R.integer.reg_card_flip_time_half)).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Camera distance is a resource value times screen density, applied to both images so
        // their flips share one perspective.
        float scale = getResources().getDisplayMetrics().density * getResources().getInteger(R.integer.reg_camera_distance);
        mFlipOutAnimationIv.setCameraDistance(scale);
        mFlipInAnimationIv.setCameraDistance(scale);
        //adjust animation container size
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mFlipOutAnimationIv.getLayoutParams();
        // The portrait flip fills the overlay height and 90 % of its width; rotated ones swap the
        // overlay's width and height.
        if (mCurrentDegrees == 0) {
            lp.height = mOverlayFrameView.getMeasuredHeight();
            lp.width = (int) (mOverlayFrameView.getMeasuredWidth() * 0.9);
        } else {
            lp.height = mOverlayFrameView.getMeasuredWidth();
            lp.width = mOverlayFrameView.getMeasuredHeight();
        }
        mFlipOutAnimationIv.setLayoutParams(lp);
        mFlipInAnimationIv.setLayoutParams(lp);
        Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setFillAfter(true);
        alphaAnim.setDuration(getResources().getInteger(R.integer.reg_card_flip_time_half));
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                flipOut.setTarget(mFlipOutAnimationIv);
                flipIn.setTarget(mFlipInAnimationIv);
                flipOut.start();
                flipIn.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mFlipOutAnimationIv.setVisibility(View.VISIBLE);
        mFlipOutAnimationIv.startAnimation(alphaAnim);
    }

    /**
     * Posts setMessageText to HANDLER; the Bluetooth callbacks use it.
     */
    private void setMessageTextOnUIThread(final boolean main, final String text) {

        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                setMessageText(main, text);
            }
        });

    }

    /**
     * Temporary message, cleared after SCREEN_CLEAR_DELAY.
     */
    private void setMessageText(boolean main, String text) {
        setMessageText(main, text, SCREEN_CLEAR_DELAY);
    }

    /**
     * Main messages go to every main status view unless custom status text is set or status
     * messages are off; result messages go to the result view chosen by setUIRotation. A delay
     * other than SCREEN_CLEAR_DELAY_FOREVER replaces any pending clear, so the newest message sets
     * the timer.
     */
    private void setMessageText(boolean main, String text, int delay) {
        if (mPageTurning) {
            return;
        }
        if (main) {
            if (!isCustomStatus && ProxyParamsCustomization.isShowStatusMessages()) {
                mInfoTextViewPort.setText(text);
                mInfoTextViewClock.setText(text);
                mInfoTextViewCounter.setText(text);
                mFloatingInfoTextView.setText(text);
                mFloatingInfoLandscapeClockTextView.setText(text);
                mFloatingInfoLandscapeCounterTextView.setText(text);
                if (delay != SCREEN_CLEAR_DELAY_FOREVER) {
                    HANDLER.removeCallbacks(clearMainTextRunnable);
                    HANDLER.postDelayed(clearMainTextRunnable, delay);
                }
            }
        } else {
            if (ProxyParamsCustomization.isShowResultStatusMessages()) {
                if (!isCustomResultStatus) {
                    mCurrentStatusTv.setText(text);
                }
                mCurrentStatusTv.setVisibility(View.VISIBLE);
                if (delay != SCREEN_CLEAR_DELAY_FOREVER) {
                    HANDLER.removeCallbacks(clearCurrentTextRunnable);
                    HANDLER.postDelayed(clearCurrentTextRunnable, delay);
                }

            }
        }
    }

    /**
     * The delay is in seconds: 3 shows the button after 3000 ms, and only if it is still hidden
     * then.
     */
    private void setUpHandlerForShowCaptureButton(long showCaptureButtonDelay) {
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCaptureBtn.getVisibility() != View.VISIBLE) {
                    mCaptureBtn.setVisibility(View.VISIBLE);
                }
            }
        }, showCaptureButtonDelay * 1_000);
    }

    /**
     * Builds input params with size, format and the camera's sensor values, plus a rotation. Front
     * camera: (UI degrees + sensor orientation) mod 360, so 90 with 270 gives 0. Back camera:
     * degrees minus orientation without wrapping, so 0 with 90 gives -90.
     */
    private ImageInputParam getParams(String frame, int width, int height, int format) {
        ImageInputParam params = new ImageInputParam(width, height, format);
        params.sensorSensitivity = cameraFragment.getSensorSensitivity();
        params.frameDuration = cameraFragment.getSensorFrameDuration();
        params.exposureTime = cameraFragment.getSensorExposureTime();
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            params.rotation = (mCurrentDegrees + cameraFragment.getCameraOrientation()) % 360;
        } else {
            params.rotation = mCurrentDegrees - cameraFragment.getCameraOrientation();
        }
        return params;
    }

    /**
     * Applies the customization to text, colors, fonts, sizes, backgrounds, images and visibility;
     * the first call comes from initElementsBehavior.
     */
    @Override
    public void performCustomization() {
        String status = ProxyParamsCustomization.getStatus();
        // Custom status text cancels the pending clear so the reset runnable cannot overwrite it;
        // a null value lets normal messages return.
        if (status != null) {
            if (!isCustomStatus) {
                HANDLER.removeCallbacks(clearMainTextRunnable);
                isCustomStatus = true;
            }
            mInfoTextViewPort.setText(status);
            mInfoTextViewClock.setText(status);
            mInfoTextViewCounter.setText(status);
            mFloatingInfoTextView.setText(status);
            mFloatingInfoLandscapeClockTextView.setText(status);
            mFloatingInfoLandscapeCounterTextView.setText(status);
        } else {
            isCustomStatus = false;
        }

        String resultStatus = ProxyParamsCustomization.getResultStatus();
        // Custom result text likewise cancels the pending result clear; a null value lets normal
        // result messages return.
        if (resultStatus != null) {
            if (!isCustomResultStatus) {
                HANDLER.removeCallbacks(clearCurrentTextRunnable);
                isCustomResultStatus = true;
            }
            mCurrentStatusTv.setText(resultStatus);
            mCurrentStatusTvClock.setText(resultStatus);
            mCurrentStatusTvCounter.setText(resultStatus);
            mCurrentStatusTvPort.setText(resultStatus);
            mFloatingCurrentStatusTv.setText(resultStatus);
            mFloatingCurrentLandscapeClockTextView.setText(resultStatus);
            mFloatingCurrentLandscapeCounterTextView.setText(resultStatus);
        } else {
            isCustomResultStatus = false;
        }

        int statusTextColor = ProxyParamsCustomization.getStatusTextColor();
        mInfoTextViewPort.setTextColor(statusTextColor);
        mInfoTextViewCounter.setTextColor(statusTextColor);
        mInfoTextViewClock.setTextColor(statusTextColor);
        mFloatingInfoTextView.setTextColor(statusTextColor);
        mFloatingInfoLandscapeClockTextView.setTextColor(statusTextColor);
        mFloatingInfoLandscapeCounterTextView.setTextColor(statusTextColor);

        Typeface statusTextFont = ProxyParamsCustomization.getStatusTextFont();
        mInfoTextViewPort.setTypeface(statusTextFont);
        mInfoTextViewCounter.setTypeface(statusTextFont);
        mInfoTextViewClock.setTypeface(statusTextFont);
        mFloatingInfoTextView.setTypeface(statusTextFont);
        mFloatingInfoLandscapeClockTextView.setTypeface(statusTextFont);
        mFloatingInfoLandscapeCounterTextView.setTypeface(statusTextFont);

        int statusTextSize = ProxyParamsCustomization.getStatusTextSize();
        mInfoTextViewPort.setTextSize(statusTextSize);
        mInfoTextViewCounter.setTextSize(statusTextSize);
        mInfoTextViewClock.setTextSize(statusTextSize);
        mFloatingInfoTextView.setTextSize(statusTextSize);
        mFloatingInfoLandscapeCounterTextView.setTextSize(statusTextSize);
        mFloatingInfoLandscapeClockTextView.setTextSize(statusTextSize);

        int resultStatusTextColor = ProxyParamsCustomization.getResultStatusTextColor();
        mCurrentStatusTvClock.setTextColor(resultStatusTextColor);
        mCurrentStatusTvCounter.setTextColor(resultStatusTextColor);
        mCurrentStatusTvPort.setTextColor(resultStatusTextColor);
        mFloatingCurrentStatusTv.setTextColor(resultStatusTextColor);
        mFloatingCurrentLandscapeClockTextView.setTextColor(resultStatusTextColor);
        mFloatingCurrentLandscapeCounterTextView.setTextColor(resultStatusTextColor);

        Typeface resultStatusTextFont = ProxyParamsCustomization.getResultStatusTextFont();
        mCurrentStatusTvClock.setTypeface(resultStatusTextFont);
        mCurrentStatusTvCounter.setTypeface(resultStatusTextFont);
        mCurrentStatusTvPort.setTypeface(resultStatusTextFont);
        mFloatingCurrentStatusTv.setTypeface(resultStatusTextFont);
        mFloatingCurrentLandscapeClockTextView.setTypeface(resultStatusTextFont);
        mFloatingCurrentLandscapeCounterTextView.setTypeface(resultStatusTextFont);

        int resultStatusTextSize = ProxyParamsCustomization.getResultStatusTextSize();
        mCurrentStatusTvPort.setTextSize(resultStatusTextSize);
        mCurrentStatusTvCounter.setTextSize(resultStatusTextSize);
        mCurrentStatusTvClock.setTextSize(resultStatusTextSize);
        mFloatingCurrentStatusTv.setTextSize(resultStatusTextSize);
        mFloatingCurrentLandscapeClockTextView.setTextSize(resultStatusTextSize);
        mFloatingCurrentLandscapeCounterTextView.setTextSize(resultStatusTextSize);

        // With none of these four buttons shown, the whole button bar is hidden.
        if (!ProxyFunctionality.isShowCloseButton() &&
                !ProxyFunctionality.isShowChangeFrameButton() &&
                !ProxyFunctionality.isShowCaptureButton(uvTorchPresent, selectedScenario.seriesProcessMode) &&
                !ProxyFunctionality.isShowTorchButton()) {
            mButtonLayout.setVisibility(View.GONE);
        }

        int resultStatusBackgroundColor = ProxyParamsCustomization.getResultStatusBackgroundColor(this);
        mCurrentStatusTvClock.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
        mCurrentStatusTvCounter.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
        mCurrentStatusTvPort.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
        mFloatingCurrentStatusTv.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
        mFloatingCurrentLandscapeClockTextView.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
        mFloatingCurrentLandscapeCounterTextView.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
        mSkipPageBtn.getBackground().setColorFilter(ProxyParamsCustomization.getMultipageButtonBackgroundColor(this), PorterDuff.Mode.SRC);

        mLoadingBar.getIndeterminateDrawable().setColorFilter(ProxyParamsCustomization.getActivityIndicatorColor(this), PorterDuff.Mode.SRC_ATOP);
        mSlideInAnimationIv.setScaleType(ProxyParamsCustomization.getHelpAnimationImageScaleType());
        mSlideInAnimationIv.setImageMatrix(ProxyParamsCustomization.getHelpAnimationImageMatrix());
        mFlipOutAnimationIv.setScaleType(ProxyParamsCustomization.getMultipageAnimationFrontImageScaleType());
        mFlipOutAnimationIv.setImageMatrix(ProxyParamsCustomization.getMultipageAnimationFrontImageMatrix());
        mFlipInAnimationIv.setScaleType(ProxyParamsCustomization.getMultipageAnimationBackImageScaleType());
        mFlipInAnimationIv.setImageMatrix(ProxyParamsCustomization.getMultipageAnimationBackImageMatrix());
        mSlideInAnimationIv.setImageDrawable(ProxyParamsCustomization.getHelpAnimationImage(this, selectedScenario));

        // Shows only the status view matching the current rotation and position mode.
        if (ProxyParamsCustomization.isShowStatusMessages()) {
            switch (mCurrentDegrees) {
                default:
                    if (ProxyParamsCustomization.getStatusPositionMultiplier() >= 0) {
                        mFloatingInfoTextView.setVisibility(View.VISIBLE);
                    } else {
                        mInfoTextViewPort.setVisibility(View.VISIBLE);
                    }
                    break;
                case -90:
                    if (ProxyParamsCustomization.getStatusPositionMultiplier() >= 0) {
                        mFloatingInfoLandscapeCounterTextView.setVisibility(View.VISIBLE);
                    } else {
                        mInfoTextViewCounter.setVisibility(View.VISIBLE);
                    }
                    break;
                case 90:
                    if (ProxyParamsCustomization.getStatusPositionMultiplier() >= 0) {
                        mFloatingInfoLandscapeClockTextView.setVisibility(View.VISIBLE);
                    } else {
                        mInfoTextViewClock.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        } else {
            mInfoTextViewPort.setVisibility(View.INVISIBLE);
            mInfoTextViewClock.setVisibility(View.GONE);
            mInfoTextViewCounter.setVisibility(View.GONE);
            mFloatingInfoTextView.setVisibility(View.GONE);
            mFloatingInfoLandscapeClockTextView.setVisibility(View.GONE);
            mFloatingInfoLandscapeCounterTextView.setVisibility(View.GONE);
        }
        // With result messages off, any pending result clear is cancelled.
        if (!ProxyParamsCustomization.isShowResultStatusMessages()) {
            HANDLER.removeCallbacks(clearCurrentTextRunnable);
        }

        // The frame is redrawn when a custom color exists for the state it is in, so the new color
        // shows without waiting for a detection.
        if ((DocumentReader.Instance().customization().getCameraFrameActiveColor() != null && !DocumentReader.Instance().customization().getCameraFrameActiveColor().isEmpty() && ((Integer) mOverlayFrameView.getTag()) == OverlayFrameViewState.ACTIVE) ||
                (DocumentReader.Instance().customization().getCameraFrameDefaultColor() != null && !DocumentReader.Instance().customization().getCameraFrameDefaultColor().isEmpty() && ((Integer) mOverlayFrameView.getTag()) == OverlayFrameViewState.DEFAULT)) {

            drawFrame(mCurrentDegrees);
        }
        // A width offset is applied only when positive.
        if (ProxyParamsCustomization.getCameraFrameOffsetWidth() > 0) {
            mOverlayFrameView.setFrameWidthOffset(ProxyParamsCustomization.getCameraFrameOffsetWidth());
        }

        if (ProxyParamsCustomization.getCustomLabelStatus() != null) {
            mCustomLabelPortraitTv.setText(ProxyParamsCustomization.getCustomLabelStatus());
            mCustomLabelLandscapeRightTv.setText(ProxyParamsCustomization.getCustomLabelStatus());
            mCustomLabelLandscapeLeftTv.setText(ProxyParamsCustomization.getCustomLabelStatus());
            switch (mCurrentDegrees) {
                default:
                    mCustomLabelPortraitTv.setVisibility(View.VISIBLE);
                    mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                    mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                    break;
                case -90:
                    mCustomLabelLandscapeLeftTv.setVisibility(View.VISIBLE);
                    mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
                    mCustomLabelPortraitTv.setVisibility(View.GONE);
                    break;
                case 90:
                    mCustomLabelLandscapeRightTv.setVisibility(View.VISIBLE);
                    mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
                    mCustomLabelPortraitTv.setVisibility(View.GONE);
                    break;
            }
        } else {
            mCustomLabelPortraitTv.setVisibility(View.GONE);
            mCustomLabelLandscapeRightTv.setVisibility(View.GONE);
            mCustomLabelLandscapeLeftTv.setVisibility(View.GONE);
        }
        updateCustomStatusLabelPosition();
        updateMetadataLabelPosition();
        mOverlayFrameView.setFramePositionMultiplier(ProxyParamsCustomization.getCameraFrameVerticalPositionMultiplier());
    }

    /**
     * Begins a flashing cycle: camera settings are locked, frame validation is switched off so
     * motion does not drop the sequence frames, and the torch is asked to flash. The flash
     * callbacks then arm the capture flags.
     */
    private void startUVWhiteImageProcess() {
        RegulaLog.d("startUVWhiteImageProcess");
        if (cameraFragment != null) {
            cameraFragment.cameraConfigLocker(true, true);
            isCameraSettingsLocked = true;
        }

        isFramesValidation = false;
        bleManager.requestFlashing();
    }

    /**
     * Fills at most one slot per frame: while flashing, the first armed frame becomes UV image 1
     * and unlocks camera settings, a later one after the second arm becomes UV image 2 and empties
     * the white slot; after flashing, the armed frame becomes the white image. A null from
     * generateImageData leaves the slot for the next frame. Returns true only when all three slots
     * are filled.
     */
    private boolean processFindingCoupleImages(byte[] bytes) {
        if (bleManager.isFlashing()) {
            if (isReadyDetectUvL1Image && (mUvL1Image == null)) {
                RegulaLog.d("processFindingCoupleImages: Stored UV Image with pageIndex: " + 0);
                mUvL1Image = generateImageData(bytes, 128, 0, 0);
                RegulaLog.d("Unlock camera settings");
                cameraFragment.cameraConfigLocker(false, false);
                isCameraSettingsLocked = false;
            } else if (isReadyDetectUvL2Image && (mUvL2Image == null)) {
                RegulaLog.d("processFindingCoupleImages: Stored UV Image with pageIndex: " + 1);
                mUvL2Image = generateImageData(bytes, 128, 0, 1);
                mWhiteL2Image = null;
            }
        } else {
            if (isReadyDetectWhiteL2Image && (mWhiteL2Image == null)) { // second white bar detector
                RegulaLog.d("processFindingCoupleImages: Stored White with pageIndex: " + 1);
                mWhiteL2Image = generateImageData(bytes, 6, 0, 1);
            }
        }
        return mUvL1Image != null && mUvL2Image != null && mWhiteL2Image != null;
    }

    /**
     * Copies each ImageData into a core image record and sends the batch as one video-frame
     * recognition. Face metadata is overwritten per image, so the last image's value is the one
     * left in the process params.
     */
    private void recognizeSerialImages(ImageData ... imagesData) {
        RegulaLog.d("recognizeSerialImages: starting recognizing serial images");
        CoreImageData[] images = new CoreImageData[imagesData.length];

        for (int i = 0; i < imagesData.length; i++) {
            CoreImageData img = new CoreImageData();
            img.imgBytes = imagesData[i].getFrame();
            img.height = imagesData[i].getImageParams().height;
            img.width = imagesData[i].getImageParams().width;
            img.pageIndex = imagesData[i].getPageIndex();
            img.light = imagesData[i].getImageParams().lightType;
            img.exposure = imagesData[i].getExposure();
            img.type = imagesData[i].getImageParams().type;
            images[i] = img;

            DocumentReader.Instance().processParams().faceMetaData = imagesData[i].getFaceMetaData();
        }

        // The gate is checked after the copy; if a task is already running the batch is dropped.
        if (!recognitionTaskFinishedWithoutFrame) {
            return;
        }
        recognitionTaskFinishedWithoutFrame = false;

        // Camera settings unlock and the loading bar shows through HANDLER; the batch uses the
        // first image's params with torch readiness refreshed.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (cameraFragment != null) {
                    cameraFragment.cameraConfigLocker(false, false);
                    isCameraSettingsLocked = false;
                }
                mLoadingBar.setVisibility(View.VISIBLE);
            }
        });
        setMessageText(true, getString(R.string.strProcessingDocument));
        ImageInputParam params = imagesData[0].getImageParams();
        params.uvTorchEnabled = isUVTorchReady();
        DocumentReader.Instance().recognizeVideoFrame(images, params, this);
    }

    /**
     * Sends one frame for recognition with this activity as the completion.
     */
    private void recognizeImageProcessing(ImageData imageData) {
        RegulaLog.d("recognizeImageProcessing");
        // A missing frame reopens the gate and sends nothing; this is how onCompleted resumes when
        // no frame was stashed.
        if (imageData == null || imageData.getFrame() == null) {
            recognitionTaskFinishedWithoutFrame = true;
            return;
        }

        // The gate closes and the frame is remembered before sending, so a frame arriving
        // meanwhile gets stashed.
        recognitionTaskFinishedWithoutFrame = false;
        mInProcessFrame = imageData;

        ImageInputParam imageInputParam = imageData.getImageParams();
        imageInputParam.uvTorchEnabled = isUVTorchReady();

        DocumentReader.Instance().processParams().faceMetaData = imageData.getFaceMetaData();

        // Resolution type 1 frames are decoded and sent as a bitmap; if that call succeeds in
        // status 0 the fragment drops back from high resolution. Other frames go as raw bytes.
        if (imageInputParam.resolutionType == 1) {
            Bitmap bitmap = Common.decodeSampledBitmapFromByteArray(imageData.getFrame(), cameraFragment.getPictureWidth(), cameraFragment.getPictureHeight());
            if (bitmap == null) {
                return;
            }
            boolean isOk = DocumentReader.Instance().recognizeImageFrame(bitmap, imageInputParam, this);
            if (isOk && mCurrentProcessingStatus == 0) {
                cameraFragment.updateFrameResolutionSize(false);
            }
        } else {
            DocumentReader.Instance().recognizeVideoFrame(imageData.getFrame(), imageInputParam, this);
        }
    }

    /**
     * Wraps raw frame bytes with input params, crop bounds, page index, exposure and, for faceExt
     * scenarios, face metadata. Returns null when a max-size frame cannot be decoded.
     */
    private ImageData generateImageData(byte[] bytes, int lightType, int pageIndex, int exposure) {

        ImageInputParam imageInputParam;
        Bitmap bitmap;

        // Max-size frames are decoded to learn the real bitmap size and use format 254; others use
        // the fragment's frame size and format.
        if (cameraFragment.isMaxPreviewSize()) {
            bitmap = Common.decodeSampledBitmapFromByteArray(bytes, cameraFragment.getPictureWidth(), cameraFragment.getPictureHeight());
            if (bitmap == null) {
                return null;
            } else {
                imageInputParam = getParams(cropFrame, bitmap.getWidth(), bitmap.getHeight(), 254);
            }
        } else {
            imageInputParam = getParams(cropFrame, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(), cameraFragment.getFrameFormat());
        }
        imageInputParam.lightType = lightType;
        imageInputParam.resolutionType = cameraFragment.isMaxPreviewSize() ? 1 : 0;
        imageInputParam.uvTorchEnabled = isUVTorchReady();
        // Crop mapping works as in processPictureTaken but scales by the frame size: frame height
        // over UI width for x, frame width over UI height for y.
        if (!cropFrame.equals("none")) {
            Rect clippingRect = mOverlayFrameView.getClippingRect();
            int cameraOrientation = cameraFragment.getCameraOrientation();
            Rect frameRect = Common.convertRect(clippingRect, mOverlayFrameView, mCameraUi, cameraOrientation == 270);

            float xRatio = (float) cameraFragment.getFrameHeight() / (float) mCameraUi.getWidth();
            float yRatio = (float) cameraFragment.getFrameWidth() / (float) mCameraUi.getHeight();

            imageInputParam.frameLeft = (int) ((float) frameRect.top * yRatio);
            imageInputParam.frameRight = (int) ((float) frameRect.bottom * yRatio);

            imageInputParam.frameTop = (int) ((float) frameRect.left * xRatio);
            imageInputParam.frameBottom = (int) ((float) frameRect.right * xRatio);
        }

        ImageData imageData = new ImageData();

        imageData.setFrame(bytes);
        imageData.setImageParams(imageInputParam);
        imageData.setPageIndex(pageIndex);
        imageData.setExposure(exposure);

        // Quarter turns between the UI rotation and the sensor orientation, taken as an absolute
        // value below 4. For example, degrees 0 with sensor orientation 90 gives 1, degrees 90
        // with orientation 270 gives 2, and degrees -90 with orientation 270 (a full turn) gives 0.
        int rotationCount = (mCurrentDegrees - cameraFragment.getCameraOrientation()) / 90;
        rotationCount = (rotationCount < 0 ? rotationCount * -1 : rotationCount) % 4;

        FaceMetaData[] faceMetaData = null;
        if (selectedScenario.faceExt) faceMetaData = getFaceMetadata(bytes, rotationCount, 0);

        imageData.setFaceMetaData(faceMetaData);

        return imageData;
    }

    /**
     * Clears the stash and sets the gate: true lets the next frame start a task, false holds all
     * processing.
     */
    private void recognitionTaskFrame(boolean mayStart) {
        synchronized (mutex) {
            mLastReceivedFrame = null;
            recognitionTaskFinishedWithoutFrame = mayStart;
        }
    }

    private Drawable getFlashLightButtonImageResource(boolean isOn) {
        return isOn ? ProxyParamsCustomization.getTorchImageOnDrawable(this) : ProxyParamsCustomization.getTorchImageOffDrawable(this);
    }

    private Drawable getFrameButtonImageResource(String frame) {
        return frame.equals("max") ? ProxyParamsCustomization.getChangeFrameCollapseButtonDrawable(this) : ProxyParamsCustomization.getChangeFrameExpandButtonDrawable(this);
    }

    /**
     * True only with a connected wrapper in a UV torch scenario; copied into each frame's params.
     */
    private boolean isUVTorchReady() {
        return bleManager != null &&
                bleManager.isConnected() && uvTorchPresent;
    }

    /**
     * Closes the gate and drops the stash while the help dialog is up, so no recognition starts
     * behind it.
     */
    @Override
    protected void showBTDeviceHelpDialog() {
        synchronized (mutex) {
            mLastReceivedFrame = null;
            recognitionTaskFinishedWithoutFrame = false;
        }
        super.showBTDeviceHelpDialog();
    }

    /**
     * After the help dialog closes, processing resumes while the torch is searched for, connecting
     * or connected. Otherwise the client gets action 2 and the activity closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if ((bleManager.getConnectionState() == BLEWrapper.STATE_SEARCHING || bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTING) || bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            synchronized (mutex) {
                mLastReceivedFrame = null;
                recognitionTaskFinishedWithoutFrame = true;
            }
        } else {
            DocumentReader.Instance().notifyClient(2, null);
            finish();
        }
    }

    /**
     * Passes focusing-frame skipping and fixed FPS (on when the authenticator is used) to the
     * fragment; called for a new fragment and before each camera switch.
     */
    protected void setCameraFragmentParameters() {
        if (cameraFragment == null) {
            return;
        }
        cameraFragment.setSkipFocusingFrames(ProxyFunctionality.isSkipFocusingFrames());
        cameraFragment.setFixedFps(ProxyFunctionality.isUseAuthenticator());
    }

    /**
     * The frame aspect ratio depends on crop mode, double-page spread and scenario; both landscape
     * sides share one ratio, and any other value falls back to portrait.
     */
    protected double getFrameRatio(int orientation) {
        switch (orientation) {
            case FrameOrientation.PORTRAIT:
                return ProxyParamsCustomization.getCameraFramePortraitAspectRatio(cropFrame, DocumentReader.Instance().processParams().doublePageSpread, selectedScenario);
            case FrameOrientation.LANDSCAPE_LEFT:
            case FrameOrientation.LANDSCAPE_RIGHT:
                return ProxyParamsCustomization.getCameraFrameLandscapeAspectRatio(cropFrame, DocumentReader.Instance().processParams().doublePageSpread, selectedScenario);
            default:
                return ProxyParamsCustomization.getCameraFramePortraitAspectRatio(cropFrame, DocumentReader.Instance().processParams().doublePageSpread, selectedScenario);
        }
    }

    /**
     * A negative multiplier leaves the labels where the layout puts them. Otherwise the portrait
     * label's top margin is half the overlay height times the multiplier and the side labels use
     * half the width: height 800 with 0.5 gives a top margin of 200.
     */
    private void updateCustomStatusLabelPosition() {
        if (ProxyParamsCustomization.getCustomStatusPositionMultiplier() < 0)
            return;
        double statusMarginX = (mOverlayFrameView.getMeasuredHeight() / 2.0) * ProxyParamsCustomization.getCustomStatusPositionMultiplier();
        double statusMarginY = (mOverlayFrameView.getMeasuredWidth() / 2.0) * ProxyParamsCustomization.getCustomStatusPositionMultiplier();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCustomLabelPortraitTv.getLayoutParams();
        lp.topMargin = (int) statusMarginX;
        mCustomLabelPortraitTv.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mCustomLabelLandscapeRightTv.getLayoutParams();
        lp.rightMargin = (int) statusMarginY;
        mCustomLabelLandscapeRightTv.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mCustomLabelLandscapeLeftTv.getLayoutParams();
        lp.leftMargin = (int) statusMarginY;
        mCustomLabelLandscapeLeftTv.setLayoutParams(lp);
    }

    /**
     * Metadata views sit at 1.5 times half the overlay size: an overlay 800 px high puts the
     * portrait view 600 px from the top.
     */
    private void updateMetadataLabelPosition() {
        double statusMarginX = (mOverlayFrameView.getMeasuredHeight() / 2.0) * 1.5;
        double statusMarginY = (mOverlayFrameView.getMeasuredWidth() / 2.0) * 1.5;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMetaDataPortTv.getLayoutParams();
        lp.topMargin = (int) statusMarginX;
        mMetaDataPortTv.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mMetaDataClockTv.getLayoutParams();
        lp.rightMargin = (int) statusMarginY;
        mMetaDataClockTv.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mMetaDataCounterTv.getLayoutParams();
        lp.leftMargin = (int) statusMarginY;
        mMetaDataCounterTv.setLayoutParams(lp);
    }

    /**
     * Runs the face detector on an NV21 frame at the given quarter-turn rotation. With no face
     * found it retries at the next rotation, wrapping 3 to 0, for at most four attempts (depth 0
     * to 3): starting at 3 it tries 3, 0, 1, 2, then returns null.
     */
    private FaceMetaData[] getFaceMetadata(byte[] frame, int rotationCount, int depth) {
        ByteBuffer frameByteBuffer = cameraFragment.getBytesToByteBuffer().get(frame);
        long before = System.currentTimeMillis();
        RegulaLog.d("onFrame: Face detector is starting in level: " + depth);
        Frame frameObtained = new Frame.Builder().setImageData(frameByteBuffer, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight(), ImageFormat.NV21)
                .setRotation(rotationCount).build();
        SparseArray<Face> faces = new SparseArray<>();
        // Without a usable detector the face list stays empty, so every rotation is tried and null
        // comes back.
        if (detector != null && detector.isOperational() && !mDetectorReleased) faces = detector.detect(frameObtained);
        long elapsed = System.currentTimeMillis() - before;
        RegulaLog.d("onFrame: Face detector is finished, found faces count: " + faces.size() + " in: " + elapsed + " ms, level: " + depth + " angle: " + rotationCount);

        if (faces.size() <= 0) {
            if (depth == 3) {
                return null;
            }
            int nextRotationCount = rotationCount + 1;
            if (nextRotationCount == 4) {
                nextRotationCount = 0;
            }
            return getFaceMetadata(frame, nextRotationCount, depth + 1);
        } else {
            FaceMetaData[] fms = new FaceMetaData[faces.size()];

            // build FaceMetaData
            for (int i = 0; i < faces.size(); i++) {
                // Positions found in a rotated frame are mapped back to unrotated frame
                // coordinates. With rotation 2, a face at x 100 and width 200 in a 1280 wide frame
                // maps to x 1280 - 100 - 200 = 980.
                Face fc = faces.get(faces.keyAt(i), null);
                if (fc != null) {
                    int x = 0, y = 0;
                    switch (rotationCount) {
                        case 0:
                            x = (int) fc.getPosition().x;
                            y = (int) fc.getPosition().y;
                            break;
                        case 1:
                            x = (int) fc.getPosition().y;
                            y = cameraFragment.getFrameHeight() - (int) fc.getPosition().x - (int) fc.getWidth();
                            break;
                        case 2:
                            x = cameraFragment.getFrameWidth() - (int) fc.getPosition().x - (int) fc.getWidth();
                            y = cameraFragment.getFrameHeight() - (int) fc.getPosition().y - (int) fc.getHeight();
                            break;
                        case 3:
                            x = cameraFragment.getFrameWidth() - (int) fc.getPosition().y - (int) fc.getHeight();
                            y = (int) fc.getPosition().x;
                            break;
                    }
                    FaceMetaData face = new FaceMetaData();
                    face.ID = i;
                    // The roll angle adds 90 degrees for each retry depth.
                    face.rollAngle = (int) fc.getEulerZ() + depth * 90;
                    face.bounds.height = (int) fc.getHeight();
                    face.bounds.width = (int) fc.getWidth();
                    face.bounds.x = x;
                    face.bounds.y = y;
                    fms[i] = face;
                    RegulaLog.d("onFrame: face coordinates X: " + x +
                            " Y: " + y + " rollAngle: " + face.rollAngle);
                }
            }
            return fms;
        }
    }

    /**
     * Frame orientation codes compared with the scenario's frameOrientation.
     */
    private static class FrameOrientation {
        final static int PORTRAIT = 0;
        final static int LANDSCAPE_LEFT = 1;
        final static int LANDSCAPE_RIGHT = 2;
    }

    /**
     * Tags stored on the overlay view for its highlight state; drawFrame and performCustomization
     * read them back as Integer.
     */
    private class OverlayFrameViewState {
        final static int DEFAULT = 0;
        final static int ACTIVE = 1;
        final static int NONE = 2;
    }

}
