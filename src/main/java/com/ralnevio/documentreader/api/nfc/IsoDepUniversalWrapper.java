/*
 * Adapts an Android IsoDep tag to IUniversalNfcTag by forwarding the timeout, connect and
 * transceive calls to it. IOExceptions are logged and swallowed rather than thrown to the caller.
 */
package com.ralnevio.documentreader.api.nfc;

import android.annotation.SuppressLint;
import android.nfc.tech.IsoDep;

import androidx.annotation.Keep;

import com.ralnevio.common.utils.RegulaLog;

import java.io.IOException;

/**
 * IsoDep NFC tag wrapper abstraction layer for DocReader.
 */

@Keep
public class IsoDepUniversalWrapper implements IUniversalNfcTag {

    private IsoDep tag;

    public IsoDepUniversalWrapper(IsoDep tag) {
        super();
        this.tag = tag;
    }

    @Override
    @SuppressLint("MissingPermission")
    public int getTranscieveTimeout(){
        return tag.getTimeout();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void setTranscieveTimeout(int milliseconds){
        tag.setTimeout(milliseconds);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void connect() {
        // Connects only when the tag is not already connected; a failed connect is only logged,
        // and the caller is not told.
        if (!tag.isConnected()) {
            try {
                tag.connect();
            } catch (IOException e) {
                RegulaLog.d(e);
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public byte[] sendApduCommand(byte[] buffer){
        // When transceive throws an IOException, null is returned instead of a response, so
        // callers must treat null as a failed exchange.
        try {
            return tag.transceive(buffer);
        } catch (IOException e) {
            RegulaLog.d(e);
        }
        return null;
    }

}
