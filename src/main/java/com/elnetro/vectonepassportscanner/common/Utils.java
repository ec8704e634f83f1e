package com.elnetro.vectonepassportscanner.common;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;

import com.elnetro.vectonepassportscanner.activity.ScannerCompleteRegistrationActivity;
import com.elnetro.vectonepassportscanner.activity.ScannerManualRegistrationActivity;

public class Utils {

    /** gotoActivity 0: the dialog only informs, its buttons just close it. */
    public static AlertDialog showDialog(Context context, CharSequence title, CharSequence message,
                                         CharSequence buttonYes, CharSequence buttonNo,
                                         boolean cancelable, int gotoActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setCancelable(cancelable).setPositiveButton(buttonYes, null);
        if (buttonNo != null) {
            builder.setNegativeButton(buttonNo, null);
        }
        return builder.show();
    }

    /** Scales the longer side down to maxSize, keeping the aspect ratio. */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        if (Math.max(image.getWidth(), image.getHeight()) <= maxSize) {
            return image;
        }
        return ScannerCompleteRegistrationActivity.scaleDown(image, maxSize, true);
    }

    /** The MRZ reader's dates (MMddyy) as the form shows them (dd/MM/yyyy); others unchanged. */
    public static String convertToCorrectFormat(String date) {
        return ScannerManualRegistrationActivity.dateconveration(date);
    }
}
