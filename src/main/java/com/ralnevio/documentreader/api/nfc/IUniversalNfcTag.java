package com.ralnevio.documentreader.api.nfc;

/**
 * A contactless chip that the RFID reading talks to with APDUs.
 */
public interface IUniversalNfcTag {
    byte[] sendApduCommand(byte[] buffer);

    int getTranscieveTimeout();

    void setTranscieveTimeout(int milliseconds);

    void connect();
}
