package com.ralnevio.documentreader.api.completions;

import com.ralnevio.documentreader.api.results.DocumentReaderResults;

/**
 * action: 0 in progress, 1 finished, 2 cancelled, 3 error, 5 RFID notification, 6 UV and white
 * light pair requested, 8 more pages available.
 */
public interface IDocumentReaderCompletion {
    void onCompleted(int action, DocumentReaderResults results, Throwable error);
}
