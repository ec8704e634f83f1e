package com.elnetro.vectonepassportscanner.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elnetro.vectonepassportscanner.R;
import com.elnetro.vectonepassportscanner.common.AppPreferences;
import com.elnetro.vectonepassportscanner.common.CameraPreview;
import com.elnetro.vectonepassportscanner.common.DocumentReaderApi;
import com.elnetro.vectonepassportscanner.common.LocaleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class CaptureCameraActivity extends Activity {
    /**
     * constants used to track the results and request of specific app operations
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    private static final int DELAY_BETWEEN_FRAMES = 750;
    private static final Handler HANDLER = new Handler();

    private static final String TAG = "MRZ_DETECTOR";
    /**
     * Intent extra key for the camera id. A missing extra (-1) selects the first back-facing
     * camera.
     */
    private static final String CAMERA_ID = "CameraId";
    /**
     * Preferences key under which the torch state is stored in DocReaderPrefs.
     */
    private static final String LIGHT_ON = "mIsLightOn";

    private FrameLayout mPreviewHolder;
    private CameraPreview mCameraPreview;
    private SurfaceView mOverlayDrawView;
    private View mOverlayControlView;
    private Camera mCamera;
    private int mCameraId;
    private int mAutoFocusX;
    private int mAutoFocusY;
    private int mDisplayWidth;
    private int mDisplayHeight;
    private MediaPlayer mAutoFocusSound;
    private SensorManager mSensorManager;
    private boolean mSensorWorked = false;
    private boolean mIsReturning;
    private boolean mIsLightOn = false;
    private ImageButton mLightBtn;
    private boolean mIsFlashAvailable;
    private SharedPreferences mPreferences;
    private boolean mIsAutoFocusing = false;
    private int mCurrentStatus = 1;
    private int mPrevStatus;
    private Toast mTimeToast;
    private boolean mDoShowWorkTime = false;
    private boolean isAutoFocus = false;
    private Bitmap bitmap = null;

    public void setmCurrentStatus(int mCurrentStatus) {
        this.mCurrentStatus = mCurrentStatus;
    }

    /**
     * back press handler that cancels the capture and closes the activity
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private final Runnable clearAutoFocusSquareRunnable = new Runnable() {
        @Override
        public void run() {
            clearCanvas();
        }
    };

    private final Runnable feedBackRunnable = new Runnable() {
        @Override
        public void run() {
            // Id 17 maps to the "move to center" text. The runnable reposts itself every 2000 ms
            // until onPause removes it.
            feedBack(17);
            HANDLER.postDelayed(this, 2000);
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture_camera);
        mPreviewHolder = findViewById(R.id.cameraPreviewHolder);
        //creating two sibling views. one will display the preview image and the second an overlay drawable to z-top the preview
        mOverlayDrawView = new SurfaceView(getApplicationContext());
        mOverlayDrawView.setBackgroundColor(Color.TRANSPARENT);

        //inflating the xml that contains the frame overlay
        mOverlayControlView = getLayoutInflater().inflate(R.layout.activity_overlay_controls, null);
        mOverlayControlView.setBackgroundColor(Color.TRANSPARENT);

        mLightBtn = mOverlayControlView.findViewById(R.id.lightBtn);

        // set language
        try {
            LocaleHelper.setLocale(CaptureCameraActivity.this, AppPreferences.instance().getLanguage());
            Log.d("apprep ", "language selected " + AppPreferences.instance().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to LocaleHelper's default initialisation if the stored language cannot be
            // applied.
            LocaleHelper.onCreate(this);
            Log.d("apprep ", "language selected catch" + AppPreferences.instance().getLanguage());
        }
        mPreferences = getSharedPreferences("DocReaderPrefs", MODE_PRIVATE);

        mAutoFocusSound = MediaPlayer.create(this, R.raw.autofocus);
        mAutoFocusSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "Media player error What: " + what + " extra: " + extra);
                return false;
            }
        });
        //to restart activity after the screen rotation
        mIsReturning = savedInstanceState != null;

        // Get the camera we need to work with. If not passed by intent, then get first found camera id
        mCameraId = getIntent().getIntExtra(CAMERA_ID, -1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest intent. The camera id, however, is read only
        // in onCreate.
        setIntent(intent);
    }

    /**
     * onResum handler for check if permission has been granted to use the camera
     * the program's flow is redirected according to request permission results.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Camera setup runs whenever no camera is open: on the first start, and after onPause
        // released it. A camera already opened by the permission result is kept.
        if (mCamera == null) {

            // must request permissions in runtime
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which continues with
                // permissionIsGranted or cancels.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }else {
                permissionIsGranted();
            }
        }
    }

    /**
     * onPause handler to remove cameraPreview and overlayView from screen
     * resets App state when activity has paused
     */
    @Override
    protected void onPause() {
        super.onPause();

        ViewGroup vg = (ViewGroup) (mOverlayControlView.getParent());
        if (vg != null) {
            vg.removeView(mOverlayControlView);
        }

        if (mSensorManager != null && sensorEventListener != null) {
            mSensorManager.unregisterListener(sensorEventListener);
            Log.d(TAG, "OnPause: sensor released");
        }

        mPreviewHolder.removeAllViews();
        if (mCamera != null) {
            // The preview callback is detached before release so no frame is delivered for a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            Log.d(TAG, "OnPause: camera released");
        }

        // Both runnables are posted on a static main-thread handler. Without removal,
        // feedBackRunnable would keep reposting itself after the activity pauses.
        HANDLER.removeCallbacks(clearAutoFocusSquareRunnable);
        HANDLER.removeCallbacks(feedBackRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAutoFocusSound != null) {
            mAutoFocusSound.release();
        }
    }

    /**
     * onRequestPermissionsResult handler to update flow according to user's permission result
     * of requesting to grant or deny the CAMERA permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    permissionIsGranted();

                } else {

                    // A denied or cancelled permission request closes the activity with
                    // RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();

                }
                break;
            }
        }
    }

    /**
     * helper function that happen when the user has approved the CAMERA permission
     * and will activate the camera and start all required processes
     */
    @SuppressLint("WrongConstant")
    private void permissionIsGranted() {
        mCamera = getCameraInstance();
        // Without a camera the activity finishes without setting a result, so the caller sees
        // RESULT_CANCELED.
        if (mCamera == null) {

            Toast.makeText(getApplicationContext(), R.string.no_camera_access, Toast.LENGTH_SHORT).show();
            finish();

        } else {
            mCameraPreview = new CameraPreview(CaptureCameraActivity.this, mCamera, mCameraId, previewCallback);
            Log.d(TAG, "OnResume: Camera preview created");

            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size bestSize = getBestPreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(bestSize.width, bestSize.height);
            mCamera.setParameters(parameters);
            Log.d(TAG, "OnResume: Camera preview created " + bestSize.width + " " + bestSize.height);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDisplayWidth = metrics.widthPixels;
            mDisplayHeight = metrics.heightPixels;
            // A preview turned by a quarter shows its width along the display's height.
            boolean turned = mCameraPreview.setCameraRotation() % 180 != 0;
            int previewWidth = turned ? bestSize.height : bestSize.width;
            int previewHeight = turned ? bestSize.width : bestSize.height;
            // Scale the preview to fill the screen on one axis and compute the other side.
            // Example: preview 1920x1080 turned to 1080x1920 on a 1080x2340 display gives height =
            // round(1920*1080/1080) = 1920 and width = round(2340*1080/1920) = 1316.
            int height = (int) Math.round(previewHeight * mDisplayWidth / (double) previewWidth);
            int width = (int) Math.round(mDisplayHeight * previewWidth / (double) previewHeight);
            // Deltas: 1920-2340 = -420 and 1316-1080 = 236. The else branch then picks 1316x2340,
            // which is centred by the gravity below, so the preview fills the screen, cropped at
            // the sides.
            int height_delta = height - mDisplayHeight;
            int width_delta = width - mDisplayWidth;

            LinearLayout.LayoutParams layoutParams;
            if (height_delta > 0 && width_delta >= 0) {
                if (width_delta >= height_delta) {
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                } else {
                    layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                }
            } else {
                if (width_delta >= height_delta) {
                    layoutParams = new LinearLayout.LayoutParams(width, mDisplayHeight);
                } else {
                    layoutParams = new LinearLayout.LayoutParams(mDisplayWidth, height);
                }
            }
            layoutParams.gravity = Gravity.CENTER;
            ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //add the camera preview to the screen
            if (mCameraPreview.getParent() == null) {
                // The parent checks keep views from being added twice when setup runs again, since
                // adding a view that already has a parent throws.
                mPreviewHolder.addView(mCameraPreview, layoutParams);
            }

            // Places the overlay surface above the preview surface. The transparent pixel format
            // lets the preview show through.
            mOverlayDrawView.setZOrderMediaOverlay(true);
            mOverlayDrawView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            mOverlayDrawView.setLayoutParams(matchParentParams);
            if (mOverlayDrawView.getParent() == null) {
                mPreviewHolder.addView(mOverlayDrawView);
            }

            //add controls overlay to the screen
            if (mOverlayControlView.getParent() == null) {
                // Controls are added over the whole window content, not inside the preview holder.
                addContentView(mOverlayControlView, matchParentParams);
            }

            Log.d(TAG, "OnResume: All controls added to screen");

            //initialize the Sensor Listeners
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {

                Log.d(TAG, "Sensor manager created");

                Sensor rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                if (rotationSensor != null) {
                    boolean orientationSensorResult =
                            mSensorManager.registerListener(sensorEventListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
                    Log.d(TAG, "OnResume: Rotation sensor listener added: " + orientationSensorResult);
                }

                //set light btn
                if (mIsFlashAvailable) {
                    mLightBtn.setVisibility(View.VISIBLE);
                    mLightBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Read the persisted state rather than the field, so the toggle
                            // inverts whatever switchLight last stored.
                            mIsLightOn = mPreferences.getBoolean(LIGHT_ON, false);
                            switchLight(!mIsLightOn);
                        }
                    });
                    // On the first setup only, the light sensor is registered so the torch can
                    // switch on automatically. On later setups the torch state saved in
                    // preferences is restored instead.
                    if (!mIsReturning) {
                        mIsReturning = true;

                        Sensor lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                        if (lightSensor != null) {
                            boolean lightSensorResult = mSensorManager.registerListener(sensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_GAME);
                            Log.d(TAG, "OnResume: Light sensor listener added: " + lightSensorResult);
                        }
                    } else {
                        mIsLightOn = mPreferences.getBoolean(LIGHT_ON, false);
                        switchLight(mIsLightOn);
                    }
                } else {
                    mLightBtn.setVisibility(View.GONE);
                }
            }

            if (mCamera.getParameters().getSupportedFocusModes() != null) {

                if (mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                }


            }
            //initiate the first feedback message
            HANDLER.post(feedBackRunnable);
        }
    }

    /**
     * helper function to turn on/off the light
     */
    private void switchLight(boolean setLightOn) {
        Camera.Parameters camParams = mCamera.getParameters();
        if (setLightOn) {
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(camParams);
            mLightBtn.setImageResource(R.drawable.light_on);
        } else {
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(camParams);
            mLightBtn.setImageResource(R.drawable.light_off);
        }
        // The chosen state is persisted so the torch is restored after the activity is recreated.
        mIsLightOn = setLightOn;
        mPreferences.edit().putBoolean(LIGHT_ON, mIsLightOn).apply();
        Log.d(TAG, "Switch light: " + mIsLightOn);
    }


    /**
     * helper function to draw a rectangle/square on the screen
     *
     * @param surface    - the surface that could hold the canvas to draw on
     * @param x          - center X location of the rectangle
     * @param y          - center Y location of the rectangle
     * @param width      - the rectangle desired width
     * @param height     - the rectangle desired height
     * @param rectColour - the rectangle color
     */
    private void drawRect(SurfaceView surface, int x, int y, int width, int height, int rectColour) {
        SurfaceHolder sfhTrackHolder = surface.getHolder();
        Paint myPaint = new Paint();
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(2);
        Canvas canvas = sfhTrackHolder.lockCanvas();
        // lockCanvas returns null while the surface is not ready. In that case nothing is drawn.
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            myPaint.setColor(rectColour);
            float radius = 10;
            // Integer halving: an odd width or height loses one pixel on each side.
            canvas.drawRoundRect(new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2), radius, radius, myPaint);

            sfhTrackHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * helper function to get user feedback regarding the frame quality
     *
     * @param id identifier to explain what causes the negative feedback - document too far, off center, out of focus or not held straight
     */
    private void feedBack(int id) {
        if (!mIsAutoFocusing) {

            //holder for the overlay Surface
            SurfaceHolder sfhTrackHolder = mOverlayDrawView.getHolder();

            //Canvas that will be holding our drawable objects
            Canvas canvas = sfhTrackHolder.lockCanvas();

            if (canvas != null) {
                try {
                    Camera.Parameters params = mCamera.getParameters();
                    Camera.Size size = params.getPreviewSize();
                    // Text size follows display height over preview height. Example: 2340/1080 ≈
                    // 2.17, so the text is about 173 px.
                    double resizeFactor = mDisplayHeight / (double) size.height;

                    int viewCenterY = mDisplayHeight / 2;
                    int viewCenterX = mDisplayWidth / 2;

                    //clear previous drawable
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // save/restore undo the translate to the view centre, so later draws on this
                    // canvas start from the origin.
                    canvas.save();
                    String text = "";
                    TextPaint textPaint = new TextPaint();
                    textPaint.setStrokeWidth(0);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setColor(Color.CYAN);
                    textPaint.setTextSize((float) (80 * resizeFactor));

                    // Ids 13 and 21 ask to move closer, 14–17 to centre, 18–19 report out of
                    // focus, and 20 asks to hold straight. Any other id draws empty text.
                    switch (id) {
                        case 13:
                        case 21:
                            text = getString(R.string.strMoveCloser);
                            break;

                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            text = getString(R.string.strMoveToCenter);
                            break;

                        case 18:
                        case 19:
                            text = getString(R.string.strOutOfFocus);
                            break;

                        case 20:
                            text = getString(R.string.strHoldStraight);
                            break;
                    }

                    StaticLayout sl = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    canvas.translate(viewCenterX, viewCenterY);

                    sl.draw(canvas);
                    canvas.restore();

                } catch (Exception ex) {

                    ex.printStackTrace();

                } finally {
                    // Unlocking in finally posts the canvas even when drawing throws. Otherwise
                    // the overlay surface would stay locked.
                    sfhTrackHolder.unlockCanvasAndPost(canvas);
                }
            }

        }
    }

    /**
     * helper function to clear the canvas from all drawables
     */
    private void clearCanvas() {
        SurfaceHolder sfhTrackHolder = mOverlayDrawView.getHolder();
        Canvas canvas = sfhTrackHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            sfhTrackHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * a helper function to activate the actual camera
     *
     * @return a valid Camera object - or null if not exists/available
     */
    private Camera getCameraInstance() {
        Camera c = null;
        try {
            PackageManager packageManager = this.getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                if (mCameraId == -1) {
                    int numberOfCameras = Camera.getNumberOfCameras();
                    Log.d(TAG, "Number of cameras found:" + numberOfCameras);

                    // Find the ID of the back-facing ("default") camera
                    for (int i = 0; i < numberOfCameras; i++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            mCameraId = i;
                            break;
                        }
                    }
                }

                // If no back-facing camera was found, mCameraId stays -1. Any exception while
                // opening is caught and null is returned.
                c = Camera.open(mCameraId);

                // The torch counts as available only if the device reports a flash and the camera
                // lists FLASH_MODE_TORCH. getSupportedFlashModes may return null.
                mIsFlashAvailable = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                        && c.getParameters().getSupportedFlashModes() != null
                        && c.getParameters().getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
            }

        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }


    /**
     * Skips any size wider than 1920 or taller than 1080. An exact 1920x1080 match wins at once.
     * Otherwise a size replaces the current best only if it is at least as large in both
     * dimensions, so the list order matters: with [1280x720, 1024x768] the result stays 1280x720.
     * Returns null for an empty list or when every size exceeds the cap.
     */
    private Camera.Size getBestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width > 1920 || size.height > 1080) { //full hd
                continue;
            }
            if (size.width == 1920 && size.height == 1080) { // full hd
                best = size;
                break;
            }
            if (best == null || (size.height >= best.height && size.width >= best.width)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * sensor event listener to handle light changes/device rotations
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // Only the first light reading can turn the torch on, and only below 30 lux.
                // mSensorWorked is set after any first reading, so later readings never switch the
                // light automatically.
                if (mIsFlashAvailable && !mSensorWorked) {
                    float lux = event.values[0];
                    Log.d(TAG, "Current light amount:" + lux);
                    if (lux < 30) {
                        switchLight(true);
                    }
                }
                mSensorWorked = true;
            } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                if (mCamera != null) {
                    // Each orientation event re-applies the preview rotation while a camera is
                    // open.
                    mCameraPreview.setCameraRotation();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private boolean autofocussuccess = false;
    /**
     * callback interface to create a link between the Camera and the screen, so it can activate painters
     * for drawing directly on screen (or as a sibling), and to set the frame image preview
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, final Camera camera) {

            Camera.Size size = camera.getParameters().getPreviewSize();
            // isAutoFocus makes autoFocus run once per capture session. It is only cleared when
            // status 8 ends the capture, so later frames do not trigger another focus pass.
            if (!isAutoFocus) {
                Log.d(TAG, "MRZ detector auto focus call back called");
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.d(TAG, "MRZ detector auto focus success api not called " + mCurrentStatus + " " + success);
                        // While this callback runs, the flag makes feedBack skip drawing so it
                        // does not overwrite the focus square.
                        mIsAutoFocusing = true;
                        // Drop any pending clear before drawing a new square, so only one clear
                        // (posted below) is ever queued.
                        HANDLER.removeCallbacks(clearAutoFocusSquareRunnable);
                        Camera.Parameters params = mCamera.getParameters();
                        Camera.Size size = params.getPreviewSize();
                        // The square is centred on the overlay, which covers the display.
                        // Example: for a 1920x1080 preview on a 1080x2340 display it sits at
                        // (540, 1170) with a 108 px side.
                        mAutoFocusX = mDisplayWidth / 2;
                        mAutoFocusY = mDisplayHeight / 2;
                        //draw frame on canvas
                        drawRect(mOverlayDrawView, mAutoFocusX, mAutoFocusY, size.height / 10, size.height / 10, Color.YELLOW);
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        mCamera.setParameters(params);
                        if (success) {
                            // Once set, this stays true. From then on every frame is processed as
                            // long as mCurrentStatus is 1.
                            autofocussuccess = true;
                            Log.d(TAG, "AutoFocus success");
                            //color frame in accordance with positive result of focus operation
                            drawRect(mOverlayDrawView, mAutoFocusX, mAutoFocusY, size.height / 10, size.height / 10, Color.GREEN);
                            try {
                                //play additional sound
                                if (mAutoFocusSound != null && !mAutoFocusSound.isPlaying()) {
                                    mAutoFocusSound.start();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            Log.d(TAG, "AutoFocus failed");
                            //color frame in accordance with negative result of focus operation
                            drawRect(mOverlayDrawView, mAutoFocusX, mAutoFocusY, size.height / 10, size.height / 10, Color.RED);
                        }
                        // After the one-shot focus, switch to continuous focus only if the camera
                        // lists that mode.
                        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            mCamera.setParameters(params);
                        }

                        // The coloured square stays visible for 1 s and is then wiped.
                        HANDLER.postDelayed(clearAutoFocusSquareRunnable, 1000);
                        mIsAutoFocusing = false;
                    }

                });
                isAutoFocus = true;
            }
            // A status of 8 from processVideoFrame ends scanning. The preview callback is detached
            // before stopPreview, the reader is destroyed, and the last processed bitmap is saved
            // and its path handed over through a static field before returning RESULT_OK.
            if (mCurrentStatus == 8) {
                Log.d(TAG, "MRZ detector auto focus success api called inside response switching to ResultsActivity");
                mOverlayDrawView.setOnTouchListener(null);
                mCamera.cancelAutoFocus();
                isAutoFocus = false;
                //detach preview callback and stop preview
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                if (mTimeToast != null) {
                    mTimeToast.cancel();
                }
                DocumentReaderApi.Instance().destroy();
                ScannerManualRegistrationActivity.filePath = saveBitmap(bitmap);
                setResult(RESULT_OK);
                finish();
            }
            // Frames are converted and processed only after a successful focus and while the
            // status is 1. Any other value returned by processVideoFrame stops further processing
            // of frames.
            if (autofocussuccess && mCurrentStatus == 1) {
                Log.d(TAG, "MRZ detector screen size " + size.width + " " + size.height);
                Log.d(TAG, "AutoFocus started");
                // A new ARGB bitmap is allocated for each processed frame. The NV21 preview buffer
                // is converted into it, and that same bitmap is the one written to disk at status
                // 8.
                bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                DocumentReaderApi.Instance().renderScriptNV21ToRGBA888(CaptureCameraActivity.this, size.width, size.height, data).copyTo(bitmap);
                Log.d(TAG, "MRZ detector auto focus success api called in sucess and current status == 1 " + mCurrentStatus);
                mCurrentStatus = DocumentReaderApi.Instance().processVideoFrame(CaptureCameraActivity.this, bitmap);
            }

        }
    };

    /**
     * Writes JPEG at quality 80 into app-internal storage. The name embeds Date.toString(), so it
     * contains spaces and colons. The path is returned even when opening the file fails.
     */
    private String saveBitmap(Bitmap bitmap) {
        String filePath = new File(getFilesDir(),
                "BLG_" + Calendar.getInstance().getTime() + " _.jpg").getAbsolutePath();
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

}
