/*
 * Stand-in for the optional Bluetooth device API (the UV torch and the BLE NFC reader), the class
 * that Functionality looks for and BLEWrapper reaches by reflection. It lies on the test class path
 * only. A plain device: it connects, reports itself ready with its battery level, runs one flashing
 * cycle in order on each request and holds a plain card on its reader: polling finds it, power off
 * answers with the reader's parameters, power on with the card's ATR, and each APDU with the success
 * status word 90 00. Its events come on the main looper, STEP_MS apart.
 */
package com.ralnevio.btdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

public class RegulaBleManager {
    private static final int STEP_MS = 200;
    private static final int BATTERY = 80;
    /* the ATR of a contactless card without historical bytes */
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BleManagerCallback callback;
    private BluetoothDevice device;

    public RegulaBleManager(Context context, BleManagerCallback callback) {
        this.callback = callback;
    }

    private void after(int steps, Runnable event) {
        handler.postDelayed(event, (long) steps * STEP_MS);
    }

    public void connect(String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        after(0, () -> callback.onDeviceConnecting(device));
        after(1, () -> callback.onDeviceConnected(device));
        after(1, callback::onDeviceReady);
        after(1, () -> callback.onBatteryValueReceived(BATTERY));
        after(1, () -> callback.onMtuChanged(185));
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
    }

    public void readBatteryLevel() {
        after(0, () -> callback.onBatteryValueReceived(BATTERY));
    }

    public void requestFlashing() {
        after(0, callback::onStartFlashing);
        after(1, callback::onStartFlashingWithDelay);
        after(2, callback::onStopBeforeFinishFlashing);
        after(3, callback::onStopFlashingWithDelay);
        after(4, callback::onStopFlashing);
    }

    public void startPolling() {
        after(1, () -> callback.onCardStatusChanged(new byte[]{1}, true));
    }

    public void powerOff() {
        after(0, () -> callback.onParametersResponse(new byte[]{0}));
    }

    public void powerOn() {
        after(0, () -> callback.onReceivedATRResponse(ATR));
    }

    public void transmitApdu(byte[] apdu) {
        after(0, () -> callback.onReceivedAPDUResponse(new byte[]{(byte) 0x90, 0x00}));
    }

    public void stopPolling() {
        handler.removeCallbacksAndMessages(null);
    }
}
