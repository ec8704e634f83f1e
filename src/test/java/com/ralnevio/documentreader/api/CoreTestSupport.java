package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnevio.documentreader.api.completions.IDocumentReaderCompletion;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the tests of the SDK engine, and the app's, share: the wait for callbacks, a completion, pictures. */
public final class CoreTestSupport {
    public static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n"
            + "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    static final int W = 400, H = 320;

    /** Runs the main looper until the condition holds (AsyncTask results arrive there). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Init with the licence bytes (the core refuses them), then ready as only a test may set. */
    static void initRefusedThenReady() {
        DocumentReader.Instance().setDocumentReaderIsReady(false);
        final Boolean[] status = {null};
        DocumentReader.Instance().initializeReader(RuntimeEnvironment.getApplication(), "licence".getBytes(),
                (ready, error) -> status[0] = ready);
        waitFor(() -> status[0] != null);
        DocumentReader.Instance().setDocumentReaderIsReady(true);
    }

    static class Done implements IDocumentReaderCompletion {
        final List<Integer> actions = new CopyOnWriteArrayList<>();
        volatile DocumentReaderResults results;
        volatile Throwable error;

        @Override
        public void onCompleted(int action, DocumentReaderResults results, Throwable error) {
            if (action != 5) {
                this.results = results;
                this.error = error;
            }
            actions.add(action);
        }

        Done await() {
            waitFor(() -> !actions.isEmpty() && actions.get(actions.size() - 1) != 5);
            return this;
        }

        int action() {
            return actions.get(actions.size() - 1);
        }
    }

    /** Grey levels of a w x h page, with a QR code of the text at its top left (none for null). */
    static int[] page(String text, int w, int h) throws Exception {
        int[] px = new int[w * h];
        Arrays.fill(px, Color.WHITE);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (m.get(x, y)) px[y * w + x] = Color.BLACK;
        }
        return px;
    }

    public static Bitmap bitmap(String text) throws Exception {
        return Bitmap.createBitmap(page(text, W, H), W, H, Bitmap.Config.ARGB_8888);
    }

    /** The page as a camera preview frame (NV21: luminance, then half as many chroma bytes). */
    static byte[] nv21(String text) throws Exception {
        return nv21(text, W, H);
    }

    public static byte[] nv21(String text, int w, int h) throws Exception {
        int[] px = page(text, w, h);
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < w * h; i++) frame[i] = (byte) Color.red(px[i]);
        return frame;
    }

    private CoreTestSupport() {
    }
}
