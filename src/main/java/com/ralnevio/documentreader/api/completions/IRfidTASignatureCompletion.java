/*
 * Callback the client calls to return the signature requested by onRequestTASignature.
 */
package com.ralnevio.documentreader.api.completions;

public interface IRfidTASignatureCompletion {
    void onSignatureReceived(byte[] signature);
}
