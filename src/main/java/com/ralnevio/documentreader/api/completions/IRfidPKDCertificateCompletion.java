/*
 * Callback the client calls to hand back the PKD certificates requested through
 * IRfidReaderRequest.
 */
package com.ralnevio.documentreader.api.completions;

import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

public interface IRfidPKDCertificateCompletion {
    void onCertificatesReceived(PKDCertificate[] certificates);
}
