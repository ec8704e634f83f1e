package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.common.utils.RegulaLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * This class represents an image for document's field or document's image
 */
public class DocumentReaderImageContainer {

    /**
     * This field contains image data array
     */
    protected byte[] data;
    /**
     * This field contains image width
     */
    protected int width;
    /**
     * This field contains image height
     */
    protected int height;
    /**
     * This field describes image rectangle on the source image
     */
    protected DocReaderFieldRect rect;
    /**
     * This field contains image format if it is available
     */
    protected String format;
    /**
     * Cached result of getBitmap(). Once set, getBitmap(format, quality) works from it instead of
     * data.
     */
    private Bitmap bitmap;

    public DocumentReaderImageContainer() {
    }

    /**
     * Sets the data array to image field
     *
     * @param imageData a byte array
     */
    public void setData(@NonNull byte[] imageData) {
        data = imageData;
    }

    /**
     * Sets the data array and params to image field
     *
     * @param imageData   image data array to be set
     * @param width  image width
     * @param height image height
     * @param format image format
     */
    public void setData(@NonNull byte[] imageData, int width, int height, String format) {
        this.width = width;
        this.height = height;
        data = imageData;
        // The rect covers the whole image: 640 x 480 gives (0, 0, 640, 480).
        rect = new DocReaderFieldRect(0, 0, width, height);
        this.format = format;
    }

    /**
     * Sets a DocReaderFieldRect object to image field rect
     */
    public void setRect(DocReaderFieldRect rect) {
        this.rect = rect;
    }

    /**
     * Returns the rect of image at source image if it is required
     */
    @Nullable
    public DocReaderFieldRect getRect() {
        return rect;
    }

    /**
     * Returns a Base64 image representation
     */
    @Nullable
    public String imageBase64() {

        if (data != null && data.length > 0) {

            // Raw pixels have no file encoding, so they are compressed through a Bitmap first.
            // data and format are replaced in place, so later calls no longer take this branch.
            if (format != null && format.equals("raw")) {
                Bitmap bitmap = getBitmap();
                if (bitmap == null)
                    return null;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                data = byteArrayOutputStream.toByteArray();
                format = "png";
            }
            return Base64.encodeToString(data, Base64.NO_WRAP);

        } else
            return null;
    }

    /**
     * Returns a Bitmap object of the field image, cached after the first call
     */
    @Nullable
    public Bitmap getBitmap() {
        // Only the first call decodes, at maximum quality.
        if (bitmap == null) {
            bitmap = getBitmap(Bitmap.CompressFormat.JPEG, 100);
        }
        return bitmap;
    }

    /**
     * Returns a Bitmap object of the field image
     *
     * @param compressFormat format in which the image is compressed
     * @param quality        compression quality
     */
    @Nullable
    public Bitmap getBitmap(Bitmap.CompressFormat compressFormat, int quality) {
        // With a cached bitmap, this re-encodes it in the requested format and quality and returns
        // a freshly decoded copy showing that compression.
        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(compressFormat, quality, outputStream);
            byte[] data = outputStream.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else if (data != null&&data.length > 0) {
            if (format!=null && format.toLowerCase().equals("raw")) {
                // Raw data needs 4 bytes per pixel. For example, 100 x 50 needs 20000 bytes, and
                // fewer make copyPixelsFromBuffer throw.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(compressFormat, quality, outputStream);
                return bitmap;
            } else {
                // Encoded images are decoded directly, and undecodable bytes give null.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        return null;
    }

    /**
     * Creates a class instance from JSON string as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderImageContainer fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            return fromJson(obj);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    /**
     * Creates a class instance from JSONObject as given from {@link #toJson()} method.
     */
    @Nullable
    public static DocumentReaderImageContainer fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        DocumentReaderImageContainer res = new DocumentReaderImageContainer();
        res.format = obj.optString("format");
        // An absent image decodes to a zero-length array, not null. Flag 3 is NO_PADDING |
        // NO_WRAP. Malformed Base64 throws IllegalArgumentException out of this method, which has
        // no catch.
        res.data = Base64.decode(obj.optString("image"), Base64.NO_PADDING | Base64.NO_WRAP);
        JSONObject fieldRect = obj.optJSONObject("FieldRect");
        // A missing FieldRect gives a null rect.
        res.rect = DocReaderFieldRect.fromJson(fieldRect);
        return res;
    }


    /**
     * Returns class instance as JSON object string
     */
    @Nullable
    public String toJson() {
        // Subclasses override toJsonObject, so this also serialises their own fields.
        JSONObject obj = toJsonObject();
        if (obj != null) {
            return obj.toString();
        }
        return null;
    }

    /**
     * Returns class instance as JSON object
     */
    @Nullable
    JSONObject toJsonObject() {

        try {
            JSONObject obj = new JSONObject();
            if (format != null)
                obj.put("format", format.equals("raw") ? "png" : format);
            // This call may rewrite data and format on the instance as a side effect.
            String image = imageBase64();
            if (image != null)
                obj.put("image", image);

            if (rect != null) {
                String json = rect.toJson();
                if (json != null)
                    obj.put("FieldRect", new JSONObject(json));
            }

            return obj;
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
