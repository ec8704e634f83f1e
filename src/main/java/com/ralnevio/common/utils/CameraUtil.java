/*
 * Converts and rotates camera preview frames in a 4:2:0 semi-planar layout: a Y plane of
 * width*height bytes followed by an interleaved chroma plane of width*height/2 bytes. Callers pass
 * the frame dimensions with each buffer. The byte-returning methods leave the input untouched and
 * allocate a new width*height*3/2 array, and the 270 routine reuses the 180 routine as its last
 * step.
 */
package com.ralnevio.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class CameraUtil {

    /**
     * Copies Y unchanged and swaps each chroma byte pair, turning VU order into UV. For a 4x2
     * frame, Y is bytes 0–7 and the pairs (8,9) and (10,11) are exchanged. The loop runs to the
     * input's length, so the input must not exceed width*height*3/2 bytes.
     */
    public static byte[] nv21toI420SemiPlanar(byte[] nv21bytes, int width, int height) {
        byte[] b = new byte[width * height * 3 / 2];
        System.arraycopy(nv21bytes, 0, b, 0, width * height);
        for (int i = width * height; i < nv21bytes.length; i += 2) {
            b[i] = nv21bytes[i + 1];
            b[i + 1] = nv21bytes[i];
        }
        return b;
    }

    public static Bitmap nv21toBitmap(byte[] bytes, int width, int height) {
        YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the whole frame at quality 100 and decodes that JPEG back, so the bitmap passes
        // through one lossy compression.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] imageBytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    public static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        int i = imageWidth * imageHeight;
        int yuvSize = i * 3 / 2;
        byte[] yuv = new byte[yuvSize];
        // Rotate the Y luma
        int k = 0;
        // Output row i is source column i read from the bottom row up, so the result is height
        // wide and width tall.
        for (i = 0; i < imageWidth; i++) {
            for (int j = imageHeight - 1; j >= 0; j--) {
                yuv[k++] = data[j * imageWidth + i];
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight * 3 / 2 - 1;
        // Chroma is filled from the last byte backwards, taking column pairs from the right edge
        // leftward. Each pair keeps its byte order because its higher source byte goes to the
        // higher index first. An even width is needed so the pairs line up.
        for (int j = imageWidth - 1; j > 0; j -= 2) {
            for (int col = 0; col < imageHeight / 2; col++) {
                yuv[i--] = data[(imageWidth * imageHeight) + (col * imageWidth) + j];
                yuv[i--] = data[(imageWidth * imageHeight) + (col * imageWidth) + (j - 1)];
            }
        }
        return yuv;
    }

    private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

        int i = 0;

        int count = 0;

        // Reverses Y byte by byte; for example, bytes 0..7 become 7..0.
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {

            yuv[count] = data[i];

            count++;

        }

        // Walks chroma pairs from last to first and copies each as (i-1, i), so the order of the
        // pairs is reversed while the bytes within each pair stay in order.
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {

            yuv[count++] = data[i - 1];

            yuv[count++] = data[i];

        }

        return yuv;

    }

    public static byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) {

        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

        int nWidth = 0, nHeight = 0;

        int wh = 0;

        int uvHeight = 0;

        if (imageWidth != nWidth || imageHeight != nHeight) {

            wh = imageWidth * imageHeight;

            uvHeight = imageHeight >> 1; // uvHeight = height / 2

        }

        // Rotate the Y luma

        int k = 0;

        // Source column i, read top to bottom, becomes output row i, which transposes the Y plane.
        for (int i = 0; i < imageWidth; i++) {

            int nPos = 0;

            for (int j = 0; j < imageHeight; j++) {

                yuv[k] = data[nPos + i];

                k++;

                nPos += imageWidth;

            }

        }

        for (int i = 0; i < imageWidth; i += 2) {

            int nPos = wh;

            // Applies the same transpose to chroma pairs: each pair column, read down its height/2
            // rows, becomes consecutive pairs in the output.
            for (int j = 0; j < uvHeight; j++) {

                // copy the interleaved chroma pair

                yuv[k] = data[nPos + i];

                yuv[k + 1] = data[nPos + i + 1];

                k += 2;

                nPos += imageWidth;

            }

        }

        // The transposed buffer is then reversed by the 180 routine. That routine depends only on
        // width*height, so passing the unswapped dimensions gives the same result.
        return rotateYUV420Degree180(yuv, imageWidth, imageHeight);

    }
}
