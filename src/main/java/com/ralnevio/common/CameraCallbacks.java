package com.ralnevio.common;

/**
 * Implemented by the activity that hosts CameraFragment.
 */
public interface CameraCallbacks {
    void onFrame(byte[] bytes);

    boolean isFocusMoving();

    void onCameraOpened(boolean isOpen);
}
