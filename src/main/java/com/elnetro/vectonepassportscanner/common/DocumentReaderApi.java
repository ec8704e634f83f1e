/*
 * A singleton that converts NV21 camera frames to RGBA with the RenderScript YUV intrinsic and
 * sends frame bitmaps to the MRZ reader. processVideoFrame returns STATUS_WAITING at once. When
 * the answer arrives, it stores a ResultData and pushes 8 (MRZ found) or 1 (try again) into the
 * CaptureCameraActivity passed as context; an error pushes 1. The stored result lasts until
 * clearResultData and survives destroy.
 */
package com.elnetro.vectonepassportscanner.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.elnetro.vectonepassportscanner.API_Request;
import com.elnetro.vectonepassportscanner.API_Response;
import com.elnetro.vectonepassportscanner.activity.CaptureCameraActivity;
import com.elnetro.vectonepassportscanner.model.ResultData;

import org.json.JSONObject;

/** The camera capture's reader: frames go to the MRZ reader, its answer is kept as the result. */
public class DocumentReaderApi {

    private static final int STATUS_CONTINUE = 1;
    private static final int STATUS_MRZ_READ = 8;
    // any other status holds the frames back until the reader has answered
    private static final int STATUS_WAITING = 0;

    private static DocumentReaderApi mInstance;
    private RenderScript mRenderScript;
    private ScriptIntrinsicYuvToRGB mYuvToRgb;
    private Allocation mIn, mOut;
    private ResultData mResultData;

    public static synchronized DocumentReaderApi Instance() {
        if (mInstance == null) {
            mInstance = new DocumentReaderApi();
        }
        return mInstance;
    }

    public Allocation renderScriptNV21ToRGBA888(Context context, int width, int height, byte[] nv21) {
        // The RenderScript context and the intrinsic are created once and reused until destroy.
        if (mRenderScript == null) {
            mRenderScript = RenderScript.create(context);
            mYuvToRgb = ScriptIntrinsicYuvToRGB.create(mRenderScript, Element.U8_4(mRenderScript));
        }
        // The buffers are rebuilt only when the frame size changes. The input is a one-dimensional
        // byte buffer as long as the NV21 array, for example 640 × 480 × 3 / 2 = 460,800 bytes.
        if (mOut == null || mOut.getType().getX() != width || mOut.getType().getY() != height) {
            mIn = Allocation.createTyped(mRenderScript,
                    new Type.Builder(mRenderScript, Element.U8(mRenderScript)).setX(nv21.length).create());
            mOut = Allocation.createTyped(mRenderScript,
                    new Type.Builder(mRenderScript, Element.RGBA_8888(mRenderScript)).setX(width).setY(height).create());
        }
        // The returned allocation is the shared mOut, so the next call overwrites it.
        mIn.copyFrom(nv21);
        mYuvToRgb.setInput(mIn);
        mYuvToRgb.forEach(mOut);
        return mOut;
    }

    /** Sends the frame to the MRZ reader; its answer sets the capture's status. */
    public int processVideoFrame(final Context context, Bitmap bitmap) {
        // The context must be a CaptureCameraActivity, because the callbacks cast it to one.
        API_Request.instance().Getmrzdetails(AppPreferences.instance().getActId(),
                API_Request.instance().getBitMapBase64String(bitmap), new API_Response() {
                    @Override
                    public void HandleResponse(int id, JSONObject response) {
                        // Each answer replaces the stored result, even one with an empty MRZ.
                        mResultData = new ResultData(response);
                        ((CaptureCameraActivity) context).setmCurrentStatus(
                                mResultData.getMrz().isEmpty() ? STATUS_CONTINUE : STATUS_MRZ_READ);
                    }

                    @Override
                    public void ErrorResponse(int id, String error) {
                        ((CaptureCameraActivity) context).setmCurrentStatus(STATUS_CONTINUE);
                    }
                });
        // Returned before the server answers; the real status arrives later through
        // setmCurrentStatus.
        return STATUS_WAITING;
    }

    public ResultData getResultData() {
        return mResultData;
    }

    public void clearResultData() {
        // Cleared so a later capture does not pick up the previous document's result.
        mResultData = null;
    }

    /** Frees the frame conversion; the result stays. */
    public void destroy() {
        // Only when conversion was set up. Nulling mRenderScript and mOut makes the next
        // conversion rebuild everything.
        if (mRenderScript != null) {
            mIn.destroy();
            mOut.destroy();
            mYuvToRgb.destroy();
            mRenderScript.destroy();
            mRenderScript = null;
            mOut = null;
        }
    }
}
