package com.ralnevio.documentreader.api;

/** For the app's tests: the reader's readiness, which only a test may set behind the refused licence. */
public final class ReaderTestAccess {

    public static void setReady(boolean ready) {
        DocumentReader.Instance().setDocumentReaderIsReady(ready);
    }

    private ReaderTestAccess() {
    }
}
