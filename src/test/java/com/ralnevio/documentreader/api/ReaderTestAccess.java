package com.ralnevio.documentreader.api;

import com.ralnevio.common.CameraPermissionsActivity;

/** For the app's tests: the reader behind the refused licence, and the scanner its showScanner starts. */
public final class ReaderTestAccess {

    /** Ready or not, as only a test may set it after the core refused the licence. */
    public static void setReady(boolean ready) {
        DocumentReader.Instance().setDocumentReaderIsReady(ready);
    }

    /** What a test leaves behind: no scanner, a reader not ready, the first configuration. */
    public static void reset() {
        ScreenTestSupport.reset();
    }

    /**
     * After the app's showScanner: the scanner opened on a phone with a camera as the system would, shown
     * camera frames of a page, then of the page with the text's QR code.
     */
    public static void scan(String text) throws Exception {
        ScreenTestSupport.phone(true);
        ScreenTestSupport.started(CameraPermissionsActivity.class).setup();
        ScreenTestSupport.scannerOpened();
        for (int i = 0; i < 4; i++) // the first frames only warm the camera up
            ScreenTestSupport.frame(CoreTestSupport.nv21(null, ScreenTestSupport.W, ScreenTestSupport.H));
        ScreenTestSupport.frame(CoreTestSupport.nv21(text, ScreenTestSupport.W, ScreenTestSupport.H));
    }

    private ReaderTestAccess() {
    }
}
