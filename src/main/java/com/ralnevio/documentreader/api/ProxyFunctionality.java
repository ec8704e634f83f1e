/*
 * Static helpers that read camera and capture settings from the functionality object of the
 * DocumentReader singleton and return them, often after replacing empty or out-of-range values
 * with fixed fallbacks. No state is kept here, and each call fetches DocumentReader.Instance()
 * again, so results follow the settings current at call time. Some helpers build on others:
 * getDefaultCameraFrame post-processes getCameraFrame, and isShowCaptureButton consults
 * isUseAuthenticator.
 */
package com.ralnevio.documentreader.api;

import android.hardware.Camera;

import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

class ProxyFunctionality {
    @SuppressWarnings("SameReturnValue")
    static boolean isUseAuthenticator() {
        return DocumentReader.Instance().functionality().isUseAuthenticator();
    }

    /**
     * True only when all three hold: the functionality flag is set, the scenario name is not
     * "Capture", and the capture mode is not 2.
     */
    static boolean isPictureOnBoundsReady() {
        return DocumentReader.Instance().functionality().isPictureOnBoundsReady() &&
                !DocumentReader.Instance().processParams().getScenario().equals("Capture") &&
                DocumentReader.Instance().functionality().getCaptureMode() != 2;
    }

    /**
     * A fully visible document short-circuits to "none" whatever the setting is. Otherwise a null,
     * empty or unrecognised frame becomes "id1", which may then be widened to "max". For example,
     * a setting of "oval" with a scenario whose two frameKWH values are both 0 becomes "id1" and
     * then "max".
     */
    static String getCameraFrame(DocumentReaderScenarioFull scenario, boolean isDocumentFullyVisible) {
        if (isDocumentFullyVisible) {
            return "none";
        }

        String frame = DocumentReader.Instance().functionality().getCameraFrame();
        if (frame == null || frame.isEmpty()) {
            frame = "id1";
        }

        // Only these four names pass through unchanged. Any other string falls back to "id1".
        switch (frame) {
            case "document":
            case "id1":
            case "max":
            case "none":
                break;
            default:
                frame = "id1";
                break;
        }

        // A scenario without frame proportions gets the full-size frame instead of the ID-1 one
        if ("id1".equals(frame) && scenario != null &&
                scenario.frameKWHLandscape == 0 && scenario.frameKWHPortrait == 0) {
            frame = "max";
        }
        return frame;
    }

    /**
     * Turns the "max" result of getCameraFrame back into "id1", so this method never returns
     * "max"; "none", "document" and "id1" pass through.
     */
    static String getDefaultCameraFrame(DocumentReaderScenarioFull scenario, boolean isDocumentFullyVisible) {
        String cameraFrame = getCameraFrame(scenario, isDocumentFullyVisible);
        return "max".equals(cameraFrame) ? "id1" : cameraFrame;
    }

    /**
     * Only 0, 1 and 2 are kept. Any other value, such as -1 or 5, becomes 0.
     */
    static int getOrientation() {
        int orientation = DocumentReader.Instance().functionality().getOrientation();
        return (orientation < 0 || orientation > 2) ? 0 : orientation;
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowTorchButton() {
        return DocumentReader.Instance().functionality().isShowTorchButton();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowCloseButton() {
        return DocumentReader.Instance().functionality().isShowCloseButton();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isVideoCaptureMotionControl() {
        return DocumentReader.Instance().functionality().isVideoCaptureMotionControl();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    static boolean isShowCaptureButton(boolean isAuthenticate, boolean isAuto) {
        if (isAuto) {
            if (isAuthenticate && isUseAuthenticator()) return false;

            if (DocumentReader.Instance().functionality().getCaptureMode() == 0) {
                return DocumentReader.Instance().functionality().isShowCaptureButton();
            }
        }

        return true;
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowChangeFrameButton() {
        return DocumentReader.Instance().functionality().isShowChangeFrameButton();
    }

    /**
     * Capture modes 1 and 2, or no document-size check, give 0. Otherwise any value outside [0,
     * 30) is replaced by 5, so 29 stays 29 and 30 becomes 5.
     */
    static long getShowCaptureButtonDelayFromDetect(boolean isCheckDocSizeFit) {
        if (DocumentReader.Instance().functionality().getCaptureMode() == 2 ||
                DocumentReader.Instance().functionality().getCaptureMode() == 1) {
            return 0L;
        }

        if (!isCheckDocSizeFit) return 0L;
        long delay = DocumentReader.Instance().functionality().getShowCaptureButtonDelayFromDetect();
        if (delay < 0 || delay >= 30) {
            delay = 5;
        }

        return delay;
    }


    /**
     * Same gating as the detect delay, but the accepted range is [0, 60) with a fallback of 10.
     * For example, 59 is kept and -1 becomes 10.
     */
    static long getShowCaptureButtonDelayFromStart(boolean isCheckDocSizeFit) {
        if (DocumentReader.Instance().functionality().getCaptureMode() == 2 ||
                DocumentReader.Instance().functionality().getCaptureMode() == 1) {
            return 0L;
        }

        if (!isCheckDocSizeFit) return 0L;
        long delay = DocumentReader.Instance().functionality().getShowCaptureButtonDelayFromStart();
        if (delay < 0 || delay >= 60) {
            delay = 10;
        }

        return delay;
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isOnlineMode() {
        return DocumentReader.Instance().functionality().isOnlineMode();
    }

    @SuppressWarnings("SameReturnValue")
    String getServiceURL() {
        return DocumentReader.Instance().functionality().getServiceURL();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isDatabaseAutoupdate() {
        return DocumentReader.Instance().functionality().isDatabaseAutoupdate();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowSkipNextPageButton() {
        return DocumentReader.Instance().functionality().isShowSkipNextPageButton();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isSkipFocusingFrames() {
        return DocumentReader.Instance().functionality().isSkipFocusingFrames();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isBTDeviceApiPresent() {
        return DocumentReader.Instance().functionality().isBTDeviceApiPresent();
    }

    static String getBtDeviceName() {
        String deviceName = DocumentReader.Instance().functionality().getBtDeviceName();
        // A null or empty configured name is replaced by a fixed placeholder name.
        return deviceName == null || deviceName.isEmpty() ? "Regula 0000" : deviceName;
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isShowCameraSwitchButton() {
        return DocumentReader.Instance().functionality().isShowCameraSwitchButton();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean getStartDocReaderForResult() {
        return DocumentReader.Instance().functionality().getStartDocReaderForResult();
    }

    @SuppressWarnings("SameReturnValue")
    static boolean isDisplayMetaData() {
        return DocumentReader.Instance().functionality().isDisplayMetaData();
    }

    static Camera.Size getPreviewSize() {
        return DocumentReader.Instance().functionality().getCameraSize();
    }
}
