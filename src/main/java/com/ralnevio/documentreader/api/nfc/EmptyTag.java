/*
 * A do-nothing tag: connect and the timeout setter have no effect, the timeout reads as 0, and
 * every APDU command gets back an empty byte array.
 */
package com.ralnevio.documentreader.api.nfc;

/**
 * Empty wrapper for IUniversalNfcTag
 */

public class EmptyTag implements IUniversalNfcTag {

    public EmptyTag(){}

    @Override
    public int getTranscieveTimeout() {
        return 0;
    }

    @Override
    public void setTranscieveTimeout(int milliseconds) {

    }

    @Override
    public byte[] sendApduCommand(byte[] buffer) {
        return new byte[0];
    }

    @Override
    public void connect() {

    }
}
