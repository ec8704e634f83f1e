package com.ralnevio.documentreader.api.completions;

import com.ralnevio.documentreader.api.params.rfid.authorization.PAResourcesIssuer;
import com.ralnevio.documentreader.api.params.rfid.authorization.TAChallenge;

/**
 * Asks the client for PKD certificates or a signature while the chip is read.
 */
public interface IRfidReaderRequest {
    void onRequestPACertificates(byte[] serialNumber, PAResourcesIssuer issuer, IRfidPKDCertificateCompletion completion);

    void onRequestTACertificates(String keyCAR, IRfidPKDCertificateCompletion completion);

    void onRequestTASignature(TAChallenge challenge, IRfidTASignatureCompletion completion);
}
