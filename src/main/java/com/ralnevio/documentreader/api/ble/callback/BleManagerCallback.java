/*
 * Event contract the Bluetooth device manager calls. BLEWrapper receives these calls through a
 * proxy, updates its state, and then relays each call to every registered callback.
 */
package com.ralnevio.documentreader.api.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the Bluetooth device (UV torch, BLE NFC reader). One flash cycle reports, in order:
 * onStartFlashing, onStartFlashingWithDelay, onStopBeforeFinishFlashing, onStopFlashingWithDelay,
 * onStopFlashing.
 */
public interface BleManagerCallback {
    void onDeviceSearching();

    /**
     * BLEWrapper raises this itself when its scan period runs out.
     */
    void onDeviceStopSearching();

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceReady();

    void onDeviceDisconnected(BluetoothDevice device);

    /**
     * BLEWrapper treats this like a disconnect and clears its flashing state.
     */
    void onLinklossOccur(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    /**
     * BLEWrapper stores battery unchanged; -1 there means no report has arrived yet.
     */
    void onBatteryValueReceived(int battery);

    void onStartFlashing();

    void onStartFlashingWithDelay();

    void onStopBeforeFinishFlashing();

    void onStopFlashingWithDelay();

    void onStopFlashing();

    void onReceivedATRResponse(byte[] response);

    void onReceivedAPDUResponse(byte[] response);

    void onMtuChanged(int mtu);

    void onCardStatusChanged(byte[] info, boolean cardFound);

    void onParametersResponse(byte[] parameters);
}
