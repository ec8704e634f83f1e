package com.ralnevio.core;

import androidx.annotation.Keep;

/**
 * The core's copy of a client PKD certificate; the fields carry the names of
 * com.ralnevio.documentreader.api.params.rfid.PKDCertificate, whose values are copied in by name.
 */
@Keep
public class PKDCertificate {
    public byte[] binaryData;
    public byte[] privateKey;

    public PKDCertificate() {
    }
}
