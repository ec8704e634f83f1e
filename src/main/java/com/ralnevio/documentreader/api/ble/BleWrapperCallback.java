/*
 * No-op adapter of BleManagerCallback, so a listener passed to BLEWrapper.addCallback can override
 * only the events it cares about.
 */
package com.ralnevio.documentreader.api.ble;

import android.bluetooth.BluetoothDevice;

import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

/**
 * Does nothing on every event; listeners override the ones they need.
 */
public class BleWrapperCallback implements BleManagerCallback {
    /**
     * BLEWrapper sends this itself when startDeviceScan begins, before the system scan starts.
     */
    @Override
    public void onDeviceSearching() {
    }

    /**
     * BLEWrapper sends this when its scan period runs out.
     */
    @Override
    public void onDeviceStopSearching() {
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceReady() {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
    }

    /**
     * BLEWrapper has already stored this value for getBatteryValue before calling here.
     */
    @Override
    public void onBatteryValueReceived(int battery) {
    }

    @Override
    public void onStartFlashing() {
    }

    @Override
    public void onStartFlashingWithDelay() {
    }

    @Override
    public void onStopBeforeFinishFlashing() {
    }

    @Override
    public void onStopFlashingWithDelay() {
    }

    @Override
    public void onStopFlashing() {
    }

    @Override
    public void onReceivedATRResponse(byte[] response) {
    }

    /**
     * BLEWrapper also hands this response to the listener given to transmitApdu, whether or not
     * this method is overridden.
     */
    @Override
    public void onReceivedAPDUResponse(byte[] response) {
    }

    @Override
    public void onMtuChanged(int mtu) {
    }

    @Override
    public void onCardStatusChanged(byte[] info, boolean cardFound) {
    }

    @Override
    public void onParametersResponse(byte[] parameters) {
    }
}
