/*
 * Hosts a legacy android.hardware.Camera preview inside a fragment and hands preview frames and
 * still pictures to the host activity through CameraCallbacks. The fragment opens the camera on
 * resume and releases it on pause. The inner CameraPreview surface configures focus, format, sizes
 * and rotation once its surface is ready, then starts a buffered preview whose frames arrive in
 * onPreviewFrame. Each frame is forwarded and its buffer is queued back to the camera. Flags such
 * as isPreviewReady, takingPicture and the update-completed pair are shared between lifecycle,
 * camera and timer callbacks, and many of the writes are guarded by one static lock.
 */
package com.ralnevio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.enums.CommonKeys;
import com.ralnevio.common.utils.RegulaLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Receives each preview frame and the start and stop of continuous focus movement from the camera
 * it opens.
 */
public class CameraFragment extends RegCameraFragment implements Camera.PreviewCallback, Camera.AutoFocusMoveCallback {

    private View fragmentView;

    private static final int MIN_FPS = 30;
    private static final int MAX_FPS = 30;

    private CameraPreview mPreview;
    private Camera mCamera;
    private CameraCallbacks mCallbacks;
    private int cameraOrientation;
    private int cameraFacing;
    private int mCameraId;
    /**
     * Static, so the one monitor is shared by every instance of this fragment as well as by its
     * inner preview and callbacks.
     */
    private static final Object lock = new Object();

    /**
     * Working copy of the camera parameters; edits take effect only when passed to setParameters,
     * and the inner preview replaces it when it reloads settings.
     */
    private Camera.Parameters mParams;

    private boolean isPreviewReady;
    private boolean isAutoFocusAvailable;
    private boolean isTorchAvailable;
    private boolean isFocusMoving;
    private boolean takingPicture;
    private boolean isCameraOpened;
    /**
     * Pending one-second fallback that retakes a picture if autofocus does not answer in time;
     * cancelled when autofocus answers first or when the camera is released.
     */
    private ScheduledFuture<?> autoFocusScheduledFuture;

    /**
     * Counts autofocus rounds whose callback beat the timeout; at three, takePicture shoots
     * without focusing and resets the count.
     */
    private int autoFocusCounter = 0;
    /**
     * False while an autoFocus request is in flight, so a second request reports failure instead
     * of starting another.
     */
    private boolean isAutoFocusReady = true;
    /**
     * Set once the camera opens, cleared while a still capture runs and restored in its picture
     * callback, so captures never overlap.
     */
    private boolean safeToTakePicture = false;
    /**
     * When true, every preview frame triggers a full still capture instead of forwarding the
     * preview bytes.
     */
    private boolean isMaxFrameResolution = false;

    private boolean isUpdateResolutionCompleted = false;
    private boolean isUpdateSettingsCompleted = false;

    private RelativeLayout previewParent;

    /**
     * Target preview size used by getBestPreviewSize; setPreviewSize must run before the camera
     * opens for a new value to count.
     */
    private int previewWidth = 1920;
    private int previewHeight = 1080;

    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private int previewFormat;

    /**
     * Maps each callback byte array to the ByteBuffer wrapping it, so a frame's array can be
     * matched back to its buffer and requeued.
     */
    private Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        // The host activity is cast to CameraCallbacks below, so it must implement that interface
        // or attaching throws ClassCastException.
        super.onAttach(context);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        synchronized (lock) {
            mCallbacks = (CameraCallbacks) getActivity();
            takingPicture = false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes; the camera itself is still
        // released in onPause and reopened in onResume.
        setRetainInstance(true);
        if (getArguments() != null) {
            // A value of -1 makes getCameraInstance pick a camera itself; without arguments the
            // field keeps its default of 0.
            mCameraId = getArguments().getInt(CommonKeys.CAMERA_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.reg_fragment_camera, container, false);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening is skipped when the camera is already open, so repeated resumes do not reopen
        // it.
        openCameraAndPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on every pause leaves the device camera free for other apps while this
        // fragment is not in the foreground.
        releaseCameraAndPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCallbacks = null;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // In normal mode the preview bytes themselves are the frame; in max-resolution mode a
        // still capture is started and its data is forwarded instead.
        if (!isMaxFrameResolution) {
            // Frames taken while focus is moving are dropped only if both the base class and the
            // host ask for it, which avoids sending blurred frames.
            if (mSkipFocusingFrames && isFocusMoving && mCallbacks.isFocusMoving()) {
                RegulaLog.d("Focusing pause, ignoring");
            } else if (isPreviewReady && !takingPicture && mCallbacks != null) {
                mCallbacks.onFrame(bytes);
            }
        } else {
            // With the three-argument form the last callback receives the compressed JPEG data.
            // Preview stops for the capture, so it is restarted before the data is forwarded.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    RegulaLog.d("onPictureTaken");
                    mCamera.startPreview();
                    if (mCallbacks != null) {
                        mCallbacks.onFrame(data);
                    }
                }
            });
        }

        // The array is queued back to the camera for refilling. Without this, the camera soon has
        // no free buffers and frames stop arriving.
        ByteBuffer byteBuffer = mBytesToByteBuffer.get(bytes);
        if (byteBuffer != null) {
            camera.addCallbackBuffer(byteBuffer.array());
        } else {
            camera.addCallbackBuffer(bytes);
        }
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        // Set by the camera while continuous focus moves; onPreviewFrame reads it to decide
        // whether to drop frames.
        isFocusMoving = start;
    }

    @Override
    public boolean checkIfTorchAvailable() {
        return isTorchAvailable;
    }

    @Override
    public boolean checkIsAutoFocusAvailable() {
        return isAutoFocusAvailable;
    }

    /**
     * Returns zero until surfaceChanged has stored the chosen preview size.
     */
    @Override
    public int getFrameWidth() {
        if (previewSize == null) {
            return 0;
        }
        return previewSize.width;
    }

    @Override
    public int getFrameHeight() {
        if (previewSize == null) {
            return 0;
        }
        return previewSize.height;
    }

    /**
     * Reports the laid-out size of the preview container, which surfaceChanged resizes to the
     * preview aspect ratio; zero before the camera has opened.
     */
    @Override
    public int getPreviewWidth() {
        if (previewParent == null) {
            return 0;
        }
        return previewParent.getWidth();

    }

    @Override
    public int getPreviewHeight() {
        if (previewParent == null) {
            return 0;
        }
        return previewParent.getHeight();
    }

    @Override
    public int getPictureWidth() {
        // pictureSize is first set in surfaceChanged, so this getter needs the preview to have
        // been configured.
        return pictureSize.width;
    }

    @Override
    public int getPictureHeight() {
        return pictureSize.height;
    }

    @Override
    public int getFrameFormat() {
        return previewFormat;
    }

    @Override
    public int getCameraOrientation() {
        return cameraOrientation;
    }

    @Override
    public int getCameraFacing() {
        return cameraFacing;
    }

    /**
     * No sensor exposure data is read through this camera API, so each of these sensor getters
     * returns -1.
     */
    @Override
    public double getSensorExposureTime() {
        return -1;
    }

    @Override
    public double getSensorFrameDuration() {
        return -1;
    }

    @Override
    public int getSensorSensitivity() {
        return -1;
    }

    /**
     * Returns the live map itself. It is cleared when the camera is released, because its buffers
     * belong to that camera.
     */
    @Override
    public Map<byte[], ByteBuffer> getBytesToByteBuffer() {
        return mBytesToByteBuffer;
    }

    @Override
    public void flashLight(boolean enable) {
        // The torch changes only while the preview runs, which is why releaseCameraAndPreview
        // turns it off before tearing down the preview.
        if (isTorchAvailable && mCamera != null && isPreviewReady) {
            try {
                if (enable) {
                    mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                synchronized (lock) {
                    mCamera.setParameters(mParams);
                    // Both completion flags are also raised here, so callers polling them see
                    // settings as applied after a torch change.
                    isUpdateResolutionCompleted = true;
                    isUpdateSettingsCompleted = true;
                }
            } catch (Exception e) {
                RegulaLog.d(e);
            }
        }
    }

    @Override
    public void autoFocus(AutoFocusCallback callback) {
        // Passes an area already in the camera's -1000 to 1000 focus coordinates: (-999, -999)
        // plus 1998 gives right and bottom of 999, nearly the whole frame, with no conversion.
        autoFocus(-999, -999, 1998, 1998, false, callback);
    }

    @Override
    public void autoFocus(int x, int y, int width, int height, AutoFocusCallback callback) {
        autoFocus(x, y, width, height, true, callback);
    }

    /**
     * Sets an auto-focus area when the device supports focus areas, starts one focus cycle and
     * reports the result to callback. Afterwards it restores continuous-picture focus if
     * supported, and clears isFocusMoving.
     */
    private void autoFocus(int x, int y, int width, int height, boolean convert, AutoFocusCallback callback) {
        if (isAutoFocusAvailable && mCamera != null) {
            isFocusMoving = true;
            Rect focusRect;
            List<Camera.Area> meteringAreas = new ArrayList<>();
            if (mParams.getMaxNumFocusAreas() > 0) {
                // Without conversion the arguments are already in focus coordinates and are used
                // as left, top, width and height.
                focusRect = new Rect(x, y, x + width, y + height);
                if (convert) {
                    Camera.Size previewSize = mParams.getPreviewSize();

                    // Here width and height act as half-extents around (x, y), mapped from preview
                    // pixels to -1000..1000. Example for a 1920x1080 preview, x=960, y=540,
                    // width=height=100: left (860*2000/1920)-1000 = -105, top -186, right 104,
                    // bottom 185.
                    int left = (x - width) * 2000 / previewSize.width - 1000;
                    int top = (y - height) * 2000 / previewSize.height - 1000;
                    int right = (x + width) * 2000 / previewSize.width - 1000;
                    int bottom = (y + height) * 2000 / previewSize.height - 1000;

                    // Edges that fall outside the frame are clamped to ±999, inside the range the
                    // camera accepts for areas.
                    if (left < -999)
                        left = -999;
                    if (top < -999)
                        top = -999;
                    if (bottom > 999)
                        bottom = 999;
                    if (right > 999)
                        right = 999;

                    focusRect = new Rect(left, top, right, bottom);
                }
                // 1000 is the highest weight an area may have; it is the only area in the list.
                meteringAreas.add(new Camera.Area(focusRect, 1000));
                RegulaLog.d("Focusing area set to relative left: " + focusRect.left + " top: " + focusRect.top
                        + " right: " + focusRect.right + " bottom: " + focusRect.bottom);
            }
            mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (meteringAreas.size() > 0) {
                mParams.setFocusAreas(meteringAreas);
            }
            try {
                synchronized (lock) {
                    mCamera.setParameters(mParams);
                }
                // Only one focus request runs at a time. A busy camera makes this call report
                // failure at once instead of queuing a second request.
                if (isAutoFocusReady) {
                    isAutoFocusReady = false;
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            isAutoFocusReady = true;
                            if (callback != null) {
                                callback.onAutoFocus(success);
                            }
                            // Once the one-shot focus ends, continuous picture focus is restored
                            // so the preview keeps focusing without further requests.
                            if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                                if (mCamera != null) {
                                    mCamera.setParameters(mParams);
                                }
                            }
                            isFocusMoving = false;
                        }
                    });
                } else {
                    callback.onAutoFocus(false);
                }
            } catch (Exception e) {
                // A failed setParameters or autoFocus clears isFocusMoving so onPreviewFrame does
                // not keep dropping frames; the callback is not told in this case.
                RegulaLog.d("AutoFocus exception");
                isFocusMoving = false;
                RegulaLog.d(e);
            }
        } else {
            if (callback != null) {
                callback.onAutoFocus(false);
            }
        }
    }

    @Override
    public void takePicture(ShutterCallback shutterCallback, PictureCallback pictureCallback) {
        takePicture(true, shutterCallback, pictureCallback);
    }

    /**
     * shouldAutoFocus is true only for calls from outside. Internal retries pass false so they get
     * past the takingPicture guard that the first call has already set.
     */
    private void takePicture(boolean shouldAutoFocus, final ShutterCallback shutterCallback, final PictureCallback pictureCallback) {
        if (shouldAutoFocus && takingPicture) {
            return;
        }
        synchronized (lock) {
            takingPicture = true;
        }

        if (mCallbacks != null) {
            // Up to three focus rounds are tried. Each round races a one-second timer against the
            // autofocus callback, and whichever comes first decides what happens next.
            if (isAutoFocusAvailable && autoFocusCounter < 3) {
                ScheduledExecutorService focusTimer = Executors.newSingleThreadScheduledExecutor();
                autoFocusScheduledFuture =
                        focusTimer.schedule(new Runnable() {
                            @Override
                            public void run() {
                                takePicture(false, shutterCallback, pictureCallback);
                            }
                        }, 1, TimeUnit.SECONDS);
                // the one task still fires unless cancelled; then the timer's thread ends
                focusTimer.shutdown();

                autoFocus(new AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success) {
                        // cancel returns true only if the timer has not fired yet, so only the
                        // callback that wins the race acts. A successful focus shoots; a failed
                        // one starts another round through takePicture(false).
                        if (autoFocusScheduledFuture.cancel(false)) {
                            autoFocusCounter++;
                            if (success) {
                                makePhoto(shutterCallback, pictureCallback);
                            } else {
                                takePicture(false, shutterCallback, pictureCallback);
                            }
                        }
                    }
                });
            } else {
                // After three rounds, or without autofocus, the picture is taken straight away and
                // the counter starts again from zero.
                autoFocusCounter = 0;
                makePhoto(shutterCallback, pictureCallback);
            }
        }
    }


    private void makePhoto(final ShutterCallback shutterCallback, final PictureCallback pictureCallback) {
        // Nothing is captured unless the previous capture has delivered its data and the camera is
        // open; safeToTakePicture is cleared right after the request.
        if (safeToTakePicture && mCamera != null) {
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    if (shutterCallback != null) {
                        shutterCallback.onShutter();
                    }
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (pictureCallback != null) {
                        pictureCallback.onPictureTaken(data);
                    }
                    // Only after the picture data arrives may another capture start, and frames
                    // are forwarded again from here.
                    safeToTakePicture = true;
                    synchronized (lock) {
                        takingPicture = false;
                    }
                }
            });
            safeToTakePicture = false;
        }
    }

    @Override
    public void updateFrameResolutionSize(boolean updateMaxFrameResolutionSize) {
        // The preview is reconfigured only if the requested mode differs from the current one.
        if (updateMaxFrameResolutionSize != isMaxPreviewSize()) {
            mPreview.updateFrameResolutionSize(updateMaxFrameResolutionSize);
        }
    }

    @Override
    public boolean isUpdateResolutionCompleted() {
        return isUpdateResolutionCompleted;
    }

    @Override
    public boolean isUpdateSettingsCompleted() {
        return isUpdateSettingsCompleted;
    }

    @Override
    public boolean isMaxPreviewSize() {
        return isMaxFrameResolution;
    }

    @Override
    public void cameraConfigLocker(boolean lockEx, boolean lockWb) {
        try {
            // The inner method takes its arguments in the order (white balance, exposure). If that
            // call throws, the settings flag is raised anyway so callers polling it stop waiting.
            mPreview.cameraConfigLocker(lockWb, lockEx);
        } catch (Exception e) {
            RegulaLog.d(e);
            isUpdateSettingsCompleted = true;
        }
    }


    @Override
    public int getCamId() {
        return mCameraId;
    }

    @Override
    public void switchCamera(int id) {
        // The old camera and preview are fully released before the new id is opened, because the
        // same fields hold the camera and preview.
        releaseCameraAndPreview();
        mCameraId = id;
        openCameraAndPreview();
    }

    @Override
    public void setPreviewSize(Camera.Size size) {
        if (size == null) {
            return;
        }
        previewWidth = size.width;
        previewHeight = size.height;
    }

    /**
     * Opens the camera and records whether it has autofocus and a torch. It then replaces the
     * children of the given view with a new CameraPreview. Returns false if the camera could not
     * be opened, leaving the view untouched.
     */
    private boolean safeCameraOpenInView(View view) {
        mCamera = getCameraInstance(mCameraId);
        boolean opened = (mCamera != null);
        if (opened) {
            // mParams must be set before CameraPreview is built, because its setCamera reads sizes
            // from it.
            mParams = mCamera.getParameters();
            List<String> focusModes = mParams.getSupportedFocusModes();
            List<String> flashModes = mParams.getSupportedFlashModes();

            synchronized (lock) {
                isAutoFocusAvailable = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);

                // A torch needs both the camera's own flash mode and the device flash feature.
                isTorchAvailable = (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) &&
                        (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            }

            mPreview = new CameraPreview(getContext(), mCamera, this, view);
            // The fragment's layout root is cast to RelativeLayout, so it must be one.
            previewParent = (RelativeLayout) view;
            previewParent.removeAllViews();
            previewParent.addView(mPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(1000);
            fadeOut.setStartOffset(100);
            fadeOut.setFillAfter(true);
            // The first capture is allowed only once a camera is open.
            safeToTakePicture = true;
        }
        return opened;
    }

    /**
     * An id of -1 means pick a camera; the choice is written back to mCameraId. The open below
     * always uses mCameraId, so for an explicit id the field must already hold it, as switchCamera
     * and safeCameraOpenInView ensure.
     */
    private Camera getCameraInstance(int id) {
        if (id == -1) {

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraId = id;
            int cameraFrontId = -1;
            int cameraCount = Camera.getNumberOfCameras();

            RegulaLog.d("Number of cameras found:" + cameraCount);

            // prefer the first back-facing camera, otherwise fall back to the last other one
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                // cameraFacing ends with the facing of the last camera checked: the back camera on
                // a match, otherwise the last camera in the list.
                cameraFacing = cameraInfo.facing;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = camIdx;
                    break;
                } else {
                    cameraFrontId = camIdx;
                }
            }
            // With no back camera, the last non-back camera is used. If there are no cameras at
            // all the id stays -1 and the open below fails.
            if (cameraId == -1) {
                cameraId = cameraFrontId;
            }
            synchronized (lock) {
                mCameraId = cameraId;
            }
        } else {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(id, cameraInfo);
            synchronized (lock) {
                cameraFacing = cameraInfo.facing;
            }
        }

        try {
            // Returns null if opening fails, for example when another app holds the camera.
            return Camera.open(mCameraId);
        } catch (Exception e) {
            RegulaLog.d(e);
        }

        return null;
    }

    private void releaseCamera() {
        // stop and release camera
        synchronized (lock) {
            if (mCamera != null) {
                // The frame callback is removed before stopping, so no frame reaches
                // onPreviewFrame for a camera that is being released.
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
            isCameraOpened = false;
            // The queued buffers belonged to the released camera, so their mapping is dropped
            // along with it. The flags below go back to their state before opening.
            mBytesToByteBuffer.clear();
            isFocusMoving = false;
            takingPicture = false;

            safeToTakePicture = false;
            isMaxFrameResolution = false;

            isUpdateResolutionCompleted = false;
            isUpdateSettingsCompleted = false;

        }
    }

    private void releasePreview() {
        synchronized (lock) {
            if (mPreview != null) {
                // Detaching the holder callback keeps later surface events from the old view off
                // the camera. Clearing its camera reference and isPreviewReady does the same.
                mPreview.getHolder().removeCallback(mPreview);
                mPreview.destroyDrawingCache();
                mPreview.mCamera = null;
                mPreview = null;
                isPreviewReady = false;
            }
        }
    }

    private void openCameraAndPreview() {
        // The host must be attached and the camera closed. Success is reported later from
        // surfaceChanged, and only failure is reported here.
        if (mCallbacks != null && !isCameraOpened) {
            isCameraOpened = safeCameraOpenInView(fragmentView);
            if (!isCameraOpened) mCallbacks.onCameraOpened(false);
        }
    }

    private void releaseCameraAndPreview() {
        // The torch must go off first, since flashLight acts only while the camera exists and the
        // preview is marked ready. releasePreview clears that mark.
        flashLight(false);
        releasePreview();
        releaseCamera();
        if (autoFocusScheduledFuture != null) {
            // A pending picture retry is cancelled so it does not fire against a released camera.
            autoFocusScheduledFuture.cancel(true);
        }
    }

    /**
     * SurfaceView that shows the preview. It picks preview and picture sizes when built, then
     * applies all camera settings and starts streaming the first time its surface reports a size.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        private View mCameraView;

        private Camera mCamera;
        private Camera.PreviewCallback callback;

        private SurfaceHolder mHolder;
        private List<Camera.Size> mSupportedPreviewSizes;
        private List<Camera.Size> mSupportedPictureSizes;
        private Camera.Size mPreviewSize;
        private Camera.Size mPictureSize;
        private Context mContext;

        public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, View view) {
            super(context);
            mCameraView = view;
            mContext = context;
            // Sizes are chosen before the holder callback is installed, so they are ready when
            // surfaceChanged first runs.
            setCamera(camera);

            callback = previewCallback;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            mHolder.setKeepScreenOn(true);

            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        private void setCamera(Camera camera) {
            mCamera = camera;
            // Relies on the outer mParams loaded by safeCameraOpenInView for this same camera.
            mSupportedPreviewSizes = mParams.getSupportedPreviewSizes();
            if (mSupportedPreviewSizes != null) {
                mPreviewSize = getBestPreviewSize(mSupportedPreviewSizes);
                RegulaLog.d("Current preview size: " + mPreviewSize.width + "*" + mPreviewSize.height);
            }
            mSupportedPictureSizes = mParams.getSupportedPictureSizes();

            if (mSupportedPictureSizes != null) {
                // The picture size follows the chosen preview ratio in normal mode. Note this also
                // resets isMaxFrameResolution to false.
                mPictureSize = getPictureSize(mSupportedPictureSizes, mPreviewSize, false);
                RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
            }
            requestLayout();
        }

        /**
         * Attaches the surface early; surfaceChanged attaches it again after configuring the
         * camera.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            RegulaLog.d("surfaceCreated");
            if (holder == null || holder.getSurface() == null) {
                return;
            }

            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                RegulaLog.d(e);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            RegulaLog.d("surfaceDestroyed");
            synchronized (lock) {
                // Clearing the flag stops frames from being forwarded, and lets the next
                // surfaceChanged configure the camera again.
                isPreviewReady = false;
            }
        }


        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

            RegulaLog.d("surfaceChanged");

            if (holder.getSurface() == null) {
                return;
            }

            // Configuration runs only once per ready surface. Later size changes are ignored until
            // the surface is destroyed.
            if (isPreviewReady) {
                return;
            }

            try {
                // Continuous video focus is preferred over continuous picture focus; if neither is
                // supported, the camera's current mode is kept.
                if (mParams.getSupportedFocusModes() != null) {
                    if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                }

                // NV21 is the format that previewFormat and the buffer sizes below assume.
                mParams.setPreviewFormat(ImageFormat.NV21);
                mParams.setZoom(0);

                if (mFixedFps) {
                    setBestPreviewFPS(mParams, MIN_FPS, MAX_FPS);
                }

                int rotation = 0;

                if (mPreviewSize != null) {
                    mParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    mParams.setPictureSize(mPictureSize.width, mPictureSize.height);

                    Camera.CameraInfo info =
                            new Camera.CameraInfo();
                    Camera.getCameraInfo(mCameraId, info);

                    int previewScreenWidth = mPreviewSize.width;
                    int previewScreenHeight = mPreviewSize.height;
                    // The container is fitted to the preview ratio inside the surface. The
                    // comparison uses h/w because the size is given in landscape while the surface
                    // may be portrait. Example: a 1920x1080 preview gives ratio 1.78. In a
                    // 1080x2340 surface, 2340 >= 1080*1.78 = 1920, so the container becomes
                    // 1080x1920.
                    double previewScreenRatio = (double) previewScreenWidth / (double) previewScreenHeight;
                    double newPreviewScreenHeight;
                    double newPreviewScreenWidth;
                    if (previewScreenRatio != (double) h / (double) w) {
                        if ((double) h >= ((double) w) * previewScreenRatio) {
                            newPreviewScreenHeight = (double) w * previewScreenRatio;
                            newPreviewScreenWidth = w;
                        } else {
                            newPreviewScreenHeight = h;
                            newPreviewScreenWidth = (double) h / previewScreenRatio;
                        }
                    } else {
                        newPreviewScreenHeight = h;
                        newPreviewScreenWidth = w;
                    }

                    ViewGroup.LayoutParams params = previewParent.getLayoutParams();
                    params.width = (int) newPreviewScreenWidth;
                    params.height = (int) newPreviewScreenHeight;


                    previewParent.setLayoutParams(params);
                    rotation = getCorrectCameraOrientation(info);

                    synchronized (lock) {
                        // These values are published under the lock for the frame and picture
                        // getters. previewFormat must be set before createPreviewBuffer reads it
                        // below.
                        previewSize = mPreviewSize;
                        pictureSize = mPictureSize;
                        previewFormat = ImageFormat.NV21;
                    }
                }

                // The preview is stopped while the new sizes and format are applied, and restarted
                // only after buffers are queued.
                mCamera.stopPreview();
                mCamera.setParameters(mParams);
                // Both completion flags report that the settings have been applied.
                isUpdateResolutionCompleted = true;
                isUpdateSettingsCompleted = true;
                mCamera.setDisplayOrientation(rotation);
                mCamera.setPreviewDisplay(holder);


                mCamera.setAutoFocusMoveCallback(CameraFragment.this);
                mCamera.setPreviewCallbackWithBuffer(callback);
                // Four buffers let the camera fill new frames while earlier ones are still being
                // handled; onPreviewFrame returns each one after use.
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));
                mCamera.addCallbackBuffer(createPreviewBuffer(mPreviewSize));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mCamera.enableShutterSound(true);
                }

                synchronized (lock) {
                    // The preview is marked ready before it starts, so the first frames are
                    // forwarded rather than dropped.
                    isPreviewReady = true;
                }
                mCamera.startPreview();
                mCallbacks.onCameraOpened(isCameraOpened);
            } catch (Exception e) {
                RegulaLog.d(e);
                // On failure the settings flag is still raised so pollers do not wait forever; the
                // preview may not be running.
                isUpdateSettingsCompleted = true;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The view takes whatever size its parent allows, whatever its content; the parent
            // itself is sized in surfaceChanged.
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

        /**
         * Sizes a buffer from the preview dimensions and the bit depth of previewFormat. For NV21
         * at 12 bits per pixel, 1920x1080 gives 1920*1080*12/8 = 3,110,400 bytes.
         */
        private byte[] createPreviewBuffer(Camera.Size previewSize) {
            int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
            int bufferSize = previewSize.width * previewSize.height * bitsPerPixel / 8;

            byte[] byteArray = new byte[bufferSize];

            ByteBuffer buffer = ByteBuffer.wrap(byteArray);
            // The wrapper must expose this exact array, because onPreviewFrame looks buffers up by
            // the array the camera hands back.
            if (!buffer.hasArray() || (buffer.array() != byteArray)) {
                throw new IllegalStateException("Failed to create valid buffer for camera source.");

            }
            mBytesToByteBuffer.put(byteArray, buffer);
            return byteArray;
        }


        @SuppressWarnings("UnusedParameters")
        private Camera.Size getBestPreviewSize(List<Camera.Size> sizes) {
            RegulaLog.d("Getting best suitable size for video frames");
            RegulaLog.d("List of available sizes: ");
            Camera.Size optimalSize = null;
            for (Camera.Size cSize : sizes) {
                RegulaLog.d(cSize.width + "*" + cSize.height);
                // An exact match with the target size wins at once. Otherwise the result is the
                // last size at least as large in both dimensions as the previous pick, so list
                // order matters. For example, with no 1920x1080 in the list, [1280x720, 640x480,
                // 1600x1200] gives 1600x1200.
                if (cSize.width == previewWidth && cSize.height == previewHeight) {
                    optimalSize = cSize;
                    break;
                }
                if (optimalSize == null || (cSize.height >= optimalSize.height && cSize.width >= optimalSize.width)) {
                    optimalSize = cSize;
                }
            }
            return optimalSize;
        }

        @SuppressWarnings("UnusedParameters")
        private Camera.Size getPictureSize(List<Camera.Size> sizes, Camera.Size previewSize, boolean updateResolutionForTakingPicture) {
            RegulaLog.d("Getting best suitable size for image capturing");
            // The mode flag is set as a side effect, so each call also switches how onPreviewFrame
            // behaves.
            isMaxFrameResolution = updateResolutionForTakingPicture;
            float previewRatio = (float) previewSize.width / (float) previewSize.height;

            Camera.Size optimalSize = null,
                    maxSize = null;
            List<Camera.Size> suitablePictureSizesList = new ArrayList<>();
            RegulaLog.d("List of available sizes: ");
            for (Camera.Size cSize : sizes) {
                RegulaLog.d(cSize.width + " * " + cSize.height);
                if (maxSize == null || (cSize.height >= maxSize.height && cSize.width >= maxSize.width)) {
                    maxSize = cSize;
                }
                // Only sizes whose float width/height ratio exactly equals the preview's count as
                // matching. In normal mode, a matching 1920x1080 is returned at once.
                if (previewRatio == (float) cSize.width / (float) cSize.height) {
                    if (!updateResolutionForTakingPicture && cSize.width == 1920 && cSize.height == 1080) {
                        return cSize;
                    }
                    suitablePictureSizesList.add(cSize);
                }
            }
            for (Camera.Size s : suitablePictureSizesList) {
                if (optimalSize == null) {
                    optimalSize = s;
                } else {
                    // In max mode the widest matching size wins. In normal mode the first match is
                    // replaced only by 640x480 if one is present.
                    if (updateResolutionForTakingPicture ? s.width > optimalSize.width : s.width == 640 && s.height == 480) {
                        optimalSize = s;
                    }
                }
            }

            if (optimalSize != null) {
                return optimalSize;
            }

            // With no size of the preview's ratio, the size chosen by the same dominance rule as
            // the preview search is used.
            return maxSize;
        }

        /**
         * Turns the display rotation and the sensor mounting angle into the display orientation
         * for the preview. Example: a back camera at 90 degrees with the screen at rotation 0
         * gives (90-0+360)%360 = 90.
         */
        int getCorrectCameraOrientation(Camera.CameraInfo info) {

            int rotation = 0;
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                rotation = windowManager.getDefaultDisplay().getRotation();
            }

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }

            int result;
            synchronized (lock) {
                cameraOrientation = info.orientation;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For a front camera at 270 degrees with the screen at 90: (270+90)%360 = 0, then
                // (360-0)%360 = 0.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            return result;
        }

        /**
         * Reloads the camera's current parameters, picks a picture size for the requested mode and
         * applies it. isUpdateResolutionCompleted stays false while this runs.
         */
        public void updateFrameResolutionSize(boolean updateImageResolution) {
            if (mCamera == null) {
                return;
            }
            isUpdateResolutionCompleted = false;
            mParams = mCamera.getParameters();
            mSupportedPictureSizes = mParams.getSupportedPictureSizes();

            if (mSupportedPictureSizes != null) {
                mPictureSize = getPictureSize(mSupportedPictureSizes, mPreviewSize, updateImageResolution);
                pictureSize = mPictureSize;
                RegulaLog.d("Current picture size: " + mPictureSize.width + "*" + mPictureSize.height);
                mParams.setPictureSize(mPictureSize.width, mPictureSize.height);
            }

            mCamera.setParameters(mParams);
            isMaxFrameResolution = updateImageResolution;
            isUpdateResolutionCompleted = true;
        }

        /**
         * Locks or unlocks auto exposure and auto white balance on freshly read parameters; the
         * settings flag stays false while they are applied.
         */
        public void cameraConfigLocker(boolean lockWb, boolean lockEx) {
            if (mCamera == null) {
                return;
            }
            isUpdateSettingsCompleted = false;
            mParams = mCamera.getParameters();
            mParams.setAutoExposureLock(lockEx);
            mParams.setAutoWhiteBalanceLock(lockWb);
            mCamera.setParameters(mParams);
            isUpdateSettingsCompleted = true;
        }

    }

    /**
     * Ranges are in thousandths of a frame per second, so the 30/30 request accepts only a range
     * with minimum at least 30000 and maximum at most 30000, that is exactly [30000, 30000]. Only
     * the first such range is used, and parameters are left unchanged if none exists.
     */
    @SuppressWarnings("Range")
    public static void setBestPreviewFPS(Camera.Parameters parameters, int minimumFps, int maximumFps) {
        List<int[]> suitableFpsRanges = null;
        List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();

        RegulaLog.d("Supported FPS ranges: " + toString(supportedPreviewFpsRanges));

        if (supportedPreviewFpsRanges != null && !supportedPreviewFpsRanges.isEmpty()) {
            suitableFpsRanges = new ArrayList<>(1);
            int supportedMinFps;
            int supportedMaxFps;
            for (int[] fpsRange : supportedPreviewFpsRanges) {
                supportedMinFps = fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                supportedMaxFps = fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];

                if (supportedMinFps >= (minimumFps * 1000) && supportedMaxFps <= (maximumFps * 1000)) {
                    suitableFpsRanges.add(fpsRange);
                    break;
                }
            }

            if (suitableFpsRanges.isEmpty()) {
                RegulaLog.d("No suitable FPS range?");
                return;
            }

            int[] currentFpsRange = new int[2];
            parameters.getPreviewFpsRange(currentFpsRange);
            // The range is rewritten only when it differs from the one already set.
            if (Arrays.equals(currentFpsRange, suitableFpsRanges.get(0))) {
                RegulaLog.d("FPS range already set to " + Arrays.toString(suitableFpsRanges.get(0)));
            } else {
                RegulaLog.d("Setting FPS range to " + Arrays.toString(suitableFpsRanges.get(0)));

                parameters.setPreviewFpsRange(suitableFpsRanges.get(0)[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], suitableFpsRanges.get(0)[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        } else {
            return;
        }
    }

    /**
     * Formats the ranges for logging, for example "[[15000, 30000], [30000, 30000]]", and gives
     * "[]" for null or empty input.
     */
    private static String toString(Collection<int[]> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        StringBuilder result = new StringBuilder();
        result.append('[');
        Iterator<int[]> iterator = values.iterator();
        while (iterator.hasNext()) {
            result.append(Arrays.toString(iterator.next()));
            if (iterator.hasNext()) {
                result.append(", ");
            }
        }
        result.append(']');
        return result.toString();

    }
}
