/*
 * Carries APDU exchanges over a BLEWrapper instead of a local NFC tag. sendApduCommand passes the
 * command to transmitApdu, then blocks on a fresh CountDownLatch for up to two seconds until the
 * listener stores the reply and counts the latch down. cardAbsent() sets a flag and counts down
 * the current latch. This wakes a waiting send early and makes that send, and every later one,
 * return null until connect() clears the flag.
 */
package com.ralnevio.documentreader.api.nfc;

import android.util.Log;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.BLEWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * BLE Nfc tag abstraction layer for DocReader.
 */

public class BleNfcTag implements IUniversalNfcTag {

    private static final String TAG = "BleNfcTag";
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private BLEWrapper bleManager;

    private boolean cardAbsent = false;
    private CountDownLatch latch = new CountDownLatch(1);

    public BleNfcTag(BLEWrapper bleManager) {
        super();
        this.bleManager = bleManager;
    }

    @Override
    public byte[] sendApduCommand(byte[] buffer) {
        Log.d(TAG, "Command to BLE: " + bytesToHex(buffer));
        // Once cardAbsent() has run, commands are not sent at all until connect() resets the flag.
        if (cardAbsent)
            return null;

        // A one-slot holder lets the anonymous listener write the reply. Until a reply arrives it
        // holds a single zero byte, which is what is returned when bleManager is null or the wait
        // times out.
        final byte[][] bleBytes = new byte[1][1];
        final long startTime = System.currentTimeMillis();
        if (bleManager == null)
            return bleBytes[0];
        // A new latch is needed on each call because a counted-down latch cannot be reset;
        // cardAbsent() counts down whichever latch is current.
        latch = new CountDownLatch(1);
        bleManager.transmitApdu(buffer, new BLEWrapper.IBleNfcApduListener() {
            @Override
            public void onResponseApduAvailable(byte[] bytes) {
                Log.d(TAG, "Response from BLE: " + bytesToHex(bytes));
                bleBytes[0] = bytes;
                bleManager.removeApduListener();
                latch.countDown();
            }
        });

        try {
            // The boolean result of await is ignored, so a timeout falls through and returns
            // whatever bleBytes holds at that point.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            RegulaLog.d(ex);
        }

        long deltaTime = System.currentTimeMillis() - startTime;
        Log.d(TAG, "APDU to CORE (" + deltaTime + " ms): " + bytesToHex(bleBytes[0]));

        // The flag is checked again because cardAbsent() may have been called during the wait.
        return cardAbsent ? null : bleBytes[0];
    }

    public BLEWrapper getBleManager() {
        return bleManager;
    }

    @Override
    public int getTranscieveTimeout() {
        // The timeout is not configurable here: the getter returns 0 and the setter does nothing,
        // while sendApduCommand keeps its fixed two-second wait.
        return 0;
    }

    @Override
    public void setTranscieveTimeout(int milliseconds) {
    }

    @Override
    public void connect() {
        cardAbsent = false;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example 0x3A becomes
     * "3A".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void cardAbsent() {
        cardAbsent = true;
        latch.countDown();
    }
}
