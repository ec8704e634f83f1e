package com.ralnevio.documentreader.api;

import android.hardware.Camera;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/** Robolectric's phone parts, with what a test hands in (registered in robolectric.properties). */
public class PhoneShadows {
    /** The camera: the last one opened, the picture it takes (Robolectric's is empty), or in use elsewhere. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        static byte[] picture;
        static Camera lastOpened;
        static boolean inUse;
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            if (inUse) throw new RuntimeException("Fail to connect to camera service");
            return lastOpened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (picture == null) {
                super.takePicture(shutter, raw, jpeg);
                return;
            }
            // as on a phone, the picture arrives later on the camera's looper
            byte[] taken = picture;
            new Handler(Looper.getMainLooper()).post(() -> {
                shutter.onShutter();
                jpeg.onPictureTaken(taken, camera);
            });
        }
    }

    /** A chip on any tag the phone finds answers every APDU with this, when set; a tag out of date refuses all. */
    @Implements(IsoDep.class)
    public static class AnsweringChip extends ShadowIsoDep {
        static byte[] answer;
        static boolean outOfDate;

        @Implementation
        protected int getTimeout() {
            if (outOfDate) throw new SecurityException("Permission Denial: Tag is out of date");
            return super.getTimeout();
        }

        @Implementation
        protected byte[] transceive(byte[] apdu) throws IOException {
            return answer != null ? answer : super.transceive(apdu);
        }
    }
}
