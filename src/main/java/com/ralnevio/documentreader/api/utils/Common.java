/*
 * Static helpers for encoding a bitmap as Base64 PNG text, decoding a downsampled bitmap from
 * bytes, shifting a rectangle between two views' screen coordinates, putting a string or nested
 * object into a JSONObject, and deleting files or directory trees.
 * decodeSampledBitmapFromByteArray does a bounds-only decode, passes the measured size to
 * calculateInSampleSize, then decodes for real with that factor. toBase64 and safePutKeyValue log
 * and swallow failures, while deleteFile logs and then rethrows.
 */
package com.ralnevio.documentreader.api.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.ralnevio.common.utils.RegulaLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class Common {


    public static String toBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception ex) {
            RegulaLog.d(ex);
            // Any failure, including a null bitmap, is logged and turned into a null result, so
            // callers must check for null.
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
        // memory is allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);


        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);


        // This flag must be cleared, or the second decode would also return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }


    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images that already fit both requested sizes keep a factor of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            // The factor doubles, so it stays a power of two. For a 4000x3000 image with a
            // 1000x750 request, the halves are 2000 and 1500 and the factor becomes 2. The next
            // test fails because 1500/2 is not greater than 750, so the image decodes at
            // 2000x1500.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public static Rect convertRect(Rect rect, View view1, View view2, boolean extendSize) {
        int[] xy1 = new int[2], xy2 = new int[2];
        view1.getLocationOnScreen(xy1);
        view2.getLocationOnScreen(xy2);

        // x and y give view1's offset from view2 on screen, so adding them moves a rect from
        // view1's coordinates into view2's.
        final int x = xy1[0] - xy2[0];
        int y = xy1[1] - xy2[1];
        // With extendSize, y becomes the gap between view1's bottom edge and view2's bottom edge.
        if (extendSize)
            y = xy2[1] + view2.getMeasuredHeight() - (xy1[1] + view1.getMeasuredHeight());

        return new Rect(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y);
    }

    public static void safePutKeyValue(JSONObject jsonObject, String key, String value) {
        try {
            // A value starting with "{" is stored as a nested object. If it fails to parse, or the
            // value is null, the exception is logged and nothing is put for the key.
            if (value.startsWith("{")) jsonObject.put(key, new JSONObject(value));
            else jsonObject.put(key, value);
        } catch (Exception ex) {
            RegulaLog.d(ex);
        }
    }

    public static boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                // A path that does not exist counts as deleted and returns true.
                return file.delete();
            }
            else return true;
        } catch (Exception ex){
            RegulaLog.d(ex);
            throw ex;
        }
    }


    /**
     * Deletes depth-first, ignoring the result of each child delete. The return value reflects
     * only the final delete, which fails if anything is left inside. listFiles gives null for a
     * non-directory, so a plain file path is just deleted.
     */
    public static boolean deleteDirectory(String currentDir) {

        File dir = new File(currentDir);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {

                if (child.isDirectory()) {
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }

        return dir.delete();
    }

}
