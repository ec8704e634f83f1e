package com.ralnevio.documentreader.api.params.rfid;

/**
 * A certificate the client hands to the chip reading. Public fields are copied by name into the
 * core's PKDCertificate.
 */
public class PKDCertificate {
    public byte[] binaryData;
    public byte[] privateKey;
}
