/*
 * Callback receiving the outcome of initialization: a success flag and a Throwable.
 */
package com.ralnevio.documentreader.api.completions;

public interface IDocumentReaderInitCompletion {
    void onInitCompleted(boolean success, Throwable error);
}
