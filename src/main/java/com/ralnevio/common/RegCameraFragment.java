/*
 * Defines the camera fragment contract the SDK works against. Subclasses supply camera switching,
 * focus and torch control, preview, picture and frame sizes, sensor readings and still capture.
 * Callers receive results through the three nested callback interfaces. Two protected flags, set
 * through public setters, carry caller preferences that subclasses can read.
 */
package com.ralnevio.common;

import android.hardware.Camera;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;
import java.util.Map;

public abstract class RegCameraFragment extends Fragment
{
    public abstract int         getCamId();
    public abstract void        switchCamera(int cameraID);
    public abstract boolean     checkIsAutoFocusAvailable();
    public abstract boolean     checkIfTorchAvailable();
    public abstract void        autoFocus(AutoFocusCallback cb);
    /**
     * Region variant of autofocus; the coordinate space of the four ints is left to the
     * implementation.
     */
    public abstract void        autoFocus(int x, int y, int width, int height, AutoFocusCallback cb);
    public abstract void        flashLight(boolean enable);
    public abstract int         getCameraOrientation();
    public abstract int         getCameraFacing();
    /**
     * Keys are byte arrays, which use identity equality in a map, so a lookup finds only the exact
     * array instance that was stored, not one with equal contents.
     */
    public abstract Map<byte[], ByteBuffer>    getBytesToByteBuffer();
    public abstract int         getPreviewWidth();
    public abstract int         getPreviewHeight();
    public abstract void        setPreviewSize(Camera.Size previewSize);
    public abstract int         getPictureWidth();
    public abstract int         getPictureHeight();
    public abstract int         getFrameWidth();
    public abstract int         getFrameHeight();
    public abstract boolean     isUpdateResolutionCompleted();
    public abstract boolean     isUpdateSettingsCompleted();
    public abstract void        updateFrameResolutionSize(boolean updateSettings);
    public abstract int         getFrameFormat();
    public abstract double      getSensorExposureTime();
    public abstract int         getSensorSensitivity();
    public abstract double      getSensorFrameDuration();
    public abstract void        cameraConfigLocker(boolean isExposureLocked, boolean isWbLocked);
    public abstract boolean     isMaxPreviewSize();
    /**
     * Only stored here; it has an effect only where a subclass reads it.
     */
    protected boolean           mSkipFocusingFrames             = false;
    public void setSkipFocusingFrames(boolean val)              { mSkipFocusingFrames = val; }
    /**
     * Like the focusing flag, this is just a value for the subclass to consult.
     */
    protected boolean           mFixedFps                       = false;
    public void                 setFixedFps(boolean val)        { mFixedFps = val; }
    public interface ShutterCallback                            { public void onShutter(); }
    public interface PictureCallback                            { void onPictureTaken(byte[] data);}
    public abstract void        takePicture(ShutterCallback shutterCallback, PictureCallback pictureCallback);
    public interface AutoFocusCallback                          { void onAutoFocus(boolean success); }
}
