/*
 * Holds the reader's UI and behaviour settings: camera frame and size, which buttons are shown,
 * capture timing, online and database options, and the Bluetooth device name. Outside the package
 * the fields are read-only, because the setters are package-private. All changes go through
 * edit(), which returns a FunctionalityEditor. The editor copies the current values into a private
 * working Functionality, applies its chained setters to that copy, and writes everything back in
 * one step when apply() is called. Until apply() runs, anyone reading the live instance still sees
 * the old values.
 */
package com.ralnevio.documentreader.api.params;

import android.hardware.Camera;

import com.ralnevio.common.utils.RegulaLog;

public class Functionality {
    private String mCameraFrame;
    private int mOrientation;
    private boolean mPictureOnBoundsReady;

    /**
     * The torch and close buttons start shown; the capture, change-frame and camera-switch buttons
     * start hidden, because boolean fields default to false.
     */
    private boolean mShowTorchButton = true;
    private boolean mShowCloseButton = true;
    private boolean mShowCaptureButton;
    private boolean mShowChangeFrameButton;
    /**
     * The defaults are 5 and 10. No unit is fixed here, and the setters accept any long, including
     * zero or negative values.
     */
    private long mShowCaptureButtonDelayFromDetect = 5;
    private long mShowCaptureButtonDelayFromStart = 10;
    private boolean mShowSkipNextPageButton = true;
    private boolean mShowCameraSwitchButton;
    /**
     * A fixed default name that is kept until setBtDeviceName replaces it.
     */
    private String mBtDeviceName = "Regula 0000";

    private boolean mIsOnlineMode;
    private boolean mDatabaseAutoupdate;
    private String mDatabaseIdentifier;
    private String mServiceURL;

    /**
     * This flag starts true, unlike the other flags in this group.
     */
    private boolean mSkipFocusingFrames = true;
    private boolean mUseAuthenticator;
    private boolean mVideoCaptureMotionControl;

    private boolean mStartDocReaderForResult;
    /**
     * A plain int with no range check; 0 is the default, and setCaptureMode stores any value as
     * given.
     */
    private int mCaptureMode = 0;
    private boolean mDisplayMetaData = false;

    /**
     * Null until set. It is stored and copied by reference, so the editor's working copy and the
     * live settings end up holding the same Camera.Size object.
     */
    private Camera.Size mCameraSize;

    /**
     * Requires the class com.ralnevio.btdevice.RegulaBleManager on the classpath. Without it, this
     * throws NullPointerException even for false, and the flag stays unchanged.
     */
    void setUseAuthenticator(boolean isUseAuthenticator) {
        try {
            Class.forName("com.ralnevio.btdevice.RegulaBleManager");
            mUseAuthenticator = isUseAuthenticator;
        } catch (ClassNotFoundException ex) {
            throw new NullPointerException("BTDevice API is absent. You should include BTDevice API to your project " +
                    "for working with Mobile Authenticator functionality in your project.");
        }
    }

    /**
     * Can only become true through setUseAuthenticator, which needs the authenticator class to be
     * present, so it stays false while that class is missing.
     */
    public boolean isUseAuthenticator() {
        return mUseAuthenticator;
    }

    public boolean isPictureOnBoundsReady() {
        return mPictureOnBoundsReady;
    }

    void setPictureOnBoundsReady(boolean pictureOnBoundsReady) {
        this.mPictureOnBoundsReady = pictureOnBoundsReady;
    }

    public String getCameraFrame() {
        return mCameraFrame;
    }

    /**
     * Stores any string as given, including null; the camera frame starts null because it has no
     * initializer.
     */
    void setCameraFrame(String cameraFrame) {
        this.mCameraFrame = cameraFrame;
    }

    public int getOrientation() {
        return mOrientation;
    }

    void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    public boolean isShowTorchButton() {
        return mShowTorchButton;
    }

    void setShowTorchButton(boolean showTorchButton) {
        this.mShowTorchButton = showTorchButton;
    }

    public boolean isShowCloseButton() {
        return mShowCloseButton;
    }

    void setShowCloseButton(boolean showCloseButton) {
        this.mShowCloseButton = showCloseButton;
    }

    public boolean isVideoCaptureMotionControl() {
        return mVideoCaptureMotionControl;
    }

    void setVideoCaptureMotionControl(boolean videoCaptureMotionControl) {
        this.mVideoCaptureMotionControl = videoCaptureMotionControl;
    }

    public boolean isShowCaptureButton() {
        return mShowCaptureButton;
    }

    void setShowCaptureButton(boolean showCaptureButton) {
        this.mShowCaptureButton = showCaptureButton;
    }

    public boolean isShowChangeFrameButton() {
        return mShowChangeFrameButton;
    }

    void setShowChangeFrameButton(boolean showChangeFrameButton) {
        this.mShowChangeFrameButton = showChangeFrameButton;
    }

    public long getShowCaptureButtonDelayFromDetect() {
        return mShowCaptureButtonDelayFromDetect;
    }

    void setShowCaptureButtonDelayFromDetect(long showCaptureButtonDelayFromDetect) {
        this.mShowCaptureButtonDelayFromDetect = showCaptureButtonDelayFromDetect;
    }

    public long getShowCaptureButtonDelayFromStart() {
        return mShowCaptureButtonDelayFromStart;
    }

    void setShowCaptureButtonDelayFromStart(long showCaptureButtonDelayFromStart) {
        this.mShowCaptureButtonDelayFromStart = showCaptureButtonDelayFromStart;
    }

    public boolean isOnlineMode() {
        return mIsOnlineMode;
    }

    void setOnlineMode(boolean onlineMode) {
        this.mIsOnlineMode = onlineMode;
    }

    public String getServiceURL() {
        return mServiceURL;
    }

    void setServiceURL(String serviceURL) {
        this.mServiceURL = serviceURL;
    }

    public boolean isDatabaseAutoupdate() {
        return mDatabaseAutoupdate;
    }

    void setDatabaseAutoupdate(boolean databaseAutoupdate) {
        this.mDatabaseAutoupdate = databaseAutoupdate;
    }

    public boolean isShowSkipNextPageButton() {
        return mShowSkipNextPageButton;
    }

    void setShowSkipNextPageButton(boolean showSkipNextPageButton) {
        this.mShowSkipNextPageButton = showSkipNextPageButton;
    }

    public boolean isSkipFocusingFrames() {
        return mSkipFocusingFrames;
    }

    void setSkipFocusingFrames(boolean skipFocusingFrames) {
        this.mSkipFocusingFrames = skipFocusingFrames;
    }

    /**
     * Checks for the same class that setUseAuthenticator requires, so a true result means enabling
     * the authenticator will not throw for a missing class.
     */
    public boolean isBTDeviceApiPresent() {
        try {
            Class.forName("com.ralnevio.btdevice.RegulaBleManager");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public String getBtDeviceName() {
        return mBtDeviceName;
    }

    void setBtDeviceName(String btDeviceName) {
        this.mBtDeviceName = btDeviceName;
    }

    public boolean isShowCameraSwitchButton() {
        return mShowCameraSwitchButton;
    }

    void setShowCameraSwitchButton(boolean showCameraSwitchButton) {
        this.mShowCameraSwitchButton = showCameraSwitchButton;
    }

    void setStartDocReaderForResult(boolean startDocReaderForResult) {
        mStartDocReaderForResult = startDocReaderForResult;
    }

    public boolean getStartDocReaderForResult() {
        return mStartDocReaderForResult;
    }

    /**
     * No validation: the value is kept as given and read back by getCaptureMode.
     */
    void setCaptureMode(int mode) {
        mCaptureMode = mode;
    }

    public boolean isDisplayMetaData() {
        return this.mDisplayMetaData;
    }

    void setDisplayMetaData(boolean displayMetaData) {
        this.mDisplayMetaData = displayMetaData;
    }

    public int getCaptureMode() {
        return mCaptureMode;
    }

    public Camera.Size getCameraSize() {
        return mCameraSize;
    }

    void setCameraSize(Camera.Size cameraSize) {
        this.mCameraSize = cameraSize;
    }

    /**
     * Each call takes a snapshot of the current values in a new editor; this instance changes only
     * when that editor's apply() runs.
     */
    public FunctionalityEditor edit() {
        return new FunctionalityEditor(this);
    }

    /**
     * A builder whose setters return this so they can be chained. Edits are held in a working copy
     * and reach the live instance only when apply() is called.
     */
    public static class FunctionalityEditor {

        private Functionality functionalityInstance;
        /**
         * The working copy that every editor setter writes to. It remains after apply(), so
         * further setters followed by another apply() push the combined state again.
         */
        private Functionality tempFunctionality;

        /**
         * The working copy starts from the live values, so fields the caller does not touch keep
         * their current settings. For example, two editors are opened on the same instance. The
         * first applies showTorchButton false. The second then applies showCloseButton false, but
         * it also copies back its stale torch value of true, which undoes the first change.
         */
        FunctionalityEditor(Functionality functionality) {
            functionalityInstance = functionality;
            tempFunctionality = new Functionality();
            copy(tempFunctionality, functionalityInstance);
        }

        /**
         * Unlike copy(), this does not catch the NullPointerException thrown when the
         * authenticator class is missing, so the exception reaches the caller and breaks the
         * setter chain.
         */
        public FunctionalityEditor setUseAuthenticator(boolean isUseAuthenticator) {
            tempFunctionality.setUseAuthenticator(isUseAuthenticator);
            return this;
        }

        public FunctionalityEditor setPictureOnBoundsReady(boolean pictureOnBoundsReady) {
            tempFunctionality.setPictureOnBoundsReady(pictureOnBoundsReady);
            return this;
        }

        public FunctionalityEditor setCameraFrame(String cameraFrame) {
            tempFunctionality.setCameraFrame(cameraFrame);
            return this;
        }

        public FunctionalityEditor setOrientation(int orientation) {
            tempFunctionality.setOrientation(orientation);
            return this;
        }

        public FunctionalityEditor setShowTorchButton(boolean showTorchButton) {
            tempFunctionality.setShowTorchButton(showTorchButton);
            return this;
        }

        public FunctionalityEditor setShowCloseButton(boolean showCloseButton) {
            tempFunctionality.setShowCloseButton(showCloseButton);
            return this;
        }

        public FunctionalityEditor setVideoCaptureMotionControl(boolean videoCaptureMotionControl) {
            tempFunctionality.setVideoCaptureMotionControl(videoCaptureMotionControl);
            return this;
        }

        public FunctionalityEditor setShowCaptureButton(boolean showCaptureButton) {
            tempFunctionality.setShowCaptureButton(showCaptureButton);
            return this;
        }

        public FunctionalityEditor setShowChangeFrameButton(boolean showChangeFrameButton) {
            tempFunctionality.setShowChangeFrameButton(showChangeFrameButton);
            return this;
        }

        public FunctionalityEditor setShowCaptureButtonDelayFromDetect(long showCaptureButtonDelayFromDetect) {
            tempFunctionality.setShowCaptureButtonDelayFromDetect(showCaptureButtonDelayFromDetect);
            return this;
        }

        public FunctionalityEditor setShowCaptureButtonDelayFromStart(long showCaptureButtonDelayFromStart) {
            tempFunctionality.setShowCaptureButtonDelayFromStart(showCaptureButtonDelayFromStart);
            return this;
        }

        public FunctionalityEditor setOnlineMode(boolean isOnlineMode) {
            tempFunctionality.setOnlineMode(isOnlineMode);
            return this;
        }

        public FunctionalityEditor setServiceURL(String serviceURL) {
            tempFunctionality.setServiceURL(serviceURL);
            return this;
        }

        public FunctionalityEditor setDatabaseAutoupdate(boolean databaseAutoupdate) {
            tempFunctionality.setDatabaseAutoupdate(databaseAutoupdate);
            return this;
        }

        public FunctionalityEditor setShowSkipNextPageButton(boolean showSkipNextPageButton) {
            tempFunctionality.setShowSkipNextPageButton(showSkipNextPageButton);
            return this;
        }

        public FunctionalityEditor setSkipFocusingFrames(boolean skipFocusingFrames) {
            tempFunctionality.setSkipFocusingFrames(skipFocusingFrames);
            return this;
        }

        public FunctionalityEditor setBtDeviceName(String btDeviceName) {
            tempFunctionality.setBtDeviceName(btDeviceName);
            return this;
        }

        public FunctionalityEditor setShowCameraSwitchButton(boolean showCameraSwitchButton) {
            tempFunctionality.setShowCameraSwitchButton(showCameraSwitchButton);
            return this;
        }

        public FunctionalityEditor setStartDocReaderForResult(boolean startDocReaderForResult) {
            tempFunctionality.setStartDocReaderForResult(startDocReaderForResult);
            return this;
        }

        public FunctionalityEditor setCaptureMode(int mode) {
            tempFunctionality.setCaptureMode(mode);
            return this;
        }

        public FunctionalityEditor setDisplayMetadata(boolean displayMetaData) {
            tempFunctionality.setDisplayMetaData(displayMetaData);
            return this;
        }

        public FunctionalityEditor setCameraSize(Camera.Size cameraSize) {
            tempFunctionality.setCameraSize(cameraSize);
            return this;
        }

        @SuppressWarnings("deprecation")
        private void copy(Functionality to, Functionality from) {
            to.setShowChangeFrameButton(from.isShowChangeFrameButton());
            to.setBtDeviceName(from.getBtDeviceName());
            to.setCameraFrame(from.getCameraFrame());
            to.setDatabaseAutoupdate(from.isDatabaseAutoupdate());
            to.setOnlineMode(from.isOnlineMode());
            to.setOrientation(from.getOrientation());
            to.setPictureOnBoundsReady(from.isPictureOnBoundsReady());
            to.setServiceURL(from.getServiceURL());
            to.setShowCameraSwitchButton(from.isShowCameraSwitchButton());
            to.setShowCaptureButton(from.isShowCaptureButton());
            to.setShowCaptureButtonDelayFromDetect(from.getShowCaptureButtonDelayFromDetect());
            to.setShowCaptureButtonDelayFromStart(from.getShowCaptureButtonDelayFromStart());
            to.setShowCloseButton(from.isShowCloseButton());
            to.setShowSkipNextPageButton(from.isShowSkipNextPageButton());
            to.setShowTorchButton(from.isShowTorchButton());
            to.setSkipFocusingFrames(from.isSkipFocusingFrames());
            to.setStartDocReaderForResult(from.getStartDocReaderForResult());
            // The authenticator flag is copied inside a try. If the class is missing, the
            // NullPointerException is logged, the target keeps its old flag, and the fields below
            // are still copied. Without the try, video motion control, capture mode, metadata
            // display and camera size would be skipped.
            try{
                to.setUseAuthenticator(from.isUseAuthenticator());
            } catch (Exception e){
                RegulaLog.e(e);
            }
            to.setVideoCaptureMotionControl(from.isVideoCaptureMotionControl());
            to.setCaptureMode(from.getCaptureMode());
            to.setDisplayMetaData(from.isDisplayMetaData());
            // Only the reference is copied, so both objects share one Camera.Size.
            to.setCameraSize(from.getCameraSize());
        }

        /**
         * Overwrites the live instance with every field that copy() handles, including fields this
         * editor never set. This is why the order of applies from different editors matters.
         */
        public void apply() {
            copy(functionalityInstance, tempFunctionality);
        }

    }


}
