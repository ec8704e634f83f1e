/*
 * Callback for preparation: int progress updates and a completion with success flag and Throwable.
 */
package com.ralnevio.documentreader.api.completions;

public interface IDocumentReaderPrepareCompletion {
    void onPrepareProgressChanged(int progress);

    void onPrepareCompleted(boolean success, Throwable error);
}
