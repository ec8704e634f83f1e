/*
 * Holds connection, battery and flashing state in volatile fields and keeps them in step with the
 * device. Each device event passes through one proxy dispatcher, which updates the state first and
 * then forwards the event to each registered callback. Commands go through call, which looks
 * methods up by name and does nothing while no manager exists. Scanning uses the system Bluetooth
 * LE scan and stops itself after a fixed period through a main-thread timeout.
 */
package com.ralnevio.documentreader.api.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.ble.callback.BleManagerCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talks to the optional Bluetooth device API (com.ralnevio.btdevice.RegulaBleManager) only through
 * reflection, so this class compiles and runs without it: then it stays disconnected and every
 * command does nothing. The device's events are handed to all added callbacks and keep the
 * connection, battery and flashing state.
 */
public class BLEWrapper {

    /**
     * Kept apart from the BluetoothProfile states 0 to 3, so getConnectionState can also report an
     * ongoing scan.
     */
    public static final int STATE_SEARCHING = 10;
    private static final long SCAN_PERIOD = 10_000;
    /**
     * Measured from the last connect call by isConnectionTimeExpired.
     */
    private static final long CONNECTION_TIMEOUT = 15_000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the dispatcher can iterate while callbacks are added or removed from
     * another thread.
     */
    private final List<BleManagerCallback> callbacks = new CopyOnWriteArrayList<>();
    private Object manager;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private IBleNfcApduListener apduListener;
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Stays -1 until the device reports a level.
     */
    private volatile int batteryValue = -1;
    private volatile boolean flashing;
    private volatile boolean commandWriting;
    private long connectTime;

    public interface IBleNfcApduListener {
        void onResponseApduAvailable(byte[] response);
    }

    /**
     * This proxy is the only callback the device manager receives. Object methods such as equals
     * and hashCode go to the wrapper, so the proxy behaves as an ordinary object. Every interface
     * method returns void, so null is a valid result.
     */
    private final BleManagerCallback dispatcher = (BleManagerCallback) Proxy.newProxyInstance(
            BleManagerCallback.class.getClassLoader(), new Class[]{BleManagerCallback.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(BLEWrapper.this, args);
                    // State is updated before any callback runs, so a callback that queries
                    // isConnected or isFlashing already sees the new value.
                    onDeviceEvent(method.getName(), args);
                    for (BleManagerCallback callback : callbacks)
                        method.invoke(callback, args);
                    return null;
                }
            });

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopDeviceScan();
            // Sent through the dispatcher, so registered callbacks learn that the scan ended on
            // timeout.
            dispatcher.onDeviceStopSearching();
        }
    };

    public BLEWrapper(Context context) {
        this.context = context;
    }

    public BLEWrapper(Context context, boolean initialize, BleManagerCallback callback) {
        this(context);
        if (initialize)
            initializeBleManager();
        addCallback(callback);
    }

    /**
     * Repeat calls do nothing once a manager exists; if the class is absent or its constructor
     * fails, the error is logged and manager stays null.
     */
    public void initializeBleManager() {
        if (manager != null)
            return;
        try {
            manager = Class.forName("com.ralnevio.btdevice.RegulaBleManager")
                    .getConstructor(Context.class, BleManagerCallback.class).newInstance(context, dispatcher);
        } catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    private void onDeviceEvent(String event, Object[] args) {
        // Events not listed here, such as onDeviceReady or onError, change no state and are only
        // forwarded.
        switch (event) {
            case "onDeviceConnecting":
                connectionState = BluetoothProfile.STATE_CONNECTING;
                break;
            case "onDeviceConnected":
                connectionState = BluetoothProfile.STATE_CONNECTED;
                break;
            case "onDeviceDisconnected":
            case "onLinklossOccur":
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Link loss ends a flash cycle and any pending flash command, just as a disconnect
                // does.
                flashing = commandWriting = false;
                break;
            case "onBatteryValueReceived":
                batteryValue = (Integer) args[0];
                break;
            case "onStartFlashing":
                flashing = true;
                // The pending command set by requestFlashing counts as fulfilled once flashing
                // starts.
                commandWriting = false;
                break;
            case "onStopFlashing":
                flashing = false;
                break;
            case "onReceivedAPDUResponse":
                // Read once into a local, so a concurrent removeApduListener cannot clear it
                // between the check and the call.
                IBleNfcApduListener listener = apduListener;
                if (listener != null)
                    listener.onResponseApduAvailable((byte[]) args[0]);
                break;
        }
    }

    private void call(String name, Object... args) {
        if (manager == null)
            return;
        try {
            for (Method m : manager.getClass().getMethods()) {
                // Picks the first public method with this name and argument count; any reflection
                // or invocation error is logged and swallowed.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.invoke(manager, args);
                    return;
                }
            }
        } catch (Exception e) {
            RegulaLog.d(e);
        }
    }

    public void addCallback(BleManagerCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(BleManagerCallback callback) {
        callbacks.remove(callback);
    }

    public void removeAllCallbacks() {
        callbacks.clear();
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Before any connect call, connectTime is 0, so this reports expired.
     */
    public boolean isConnectionTimeExpired() {
        return System.currentTimeMillis() - connectTime > CONNECTION_TIMEOUT;
    }

    public void connect(String name) {
        if (manager == null)
            return;
        connectTime = System.currentTimeMillis();
        // Set before the call, so isConnected stays false until onDeviceConnected arrives.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        call("connect", name);
    }

    public void disconnect() {
        stopDeviceScan();
        call("disconnect");
        // Reset locally without waiting for the device to confirm.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        flashing = commandWriting = false;
    }

    @SuppressLint("MissingPermission")
    public void startDeviceScan(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (manager == null || adapter == null)
            return;
        // Ends any earlier scan, so only one scan callback is active and only one timeout is
        // pending.
        stopDeviceScan();
        scanCallback = callback;
        connectionState = STATE_SEARCHING;
        dispatcher.onDeviceSearching();
        adapter.startLeScan(callback);
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    @SuppressLint("MissingPermission")
    public void stopDeviceScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanCallback == null)
            return;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        scanCallback = null;
        // Only a searching state is reverted, so a connect started meanwhile keeps its state.
        if (connectionState == STATE_SEARCHING)
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public int getBatteryValue() {
        return batteryValue;
    }

    public void readBatteryLevel() {
        call("readBatteryLevel");
    }

    public void requestFlashing() {
        if (manager == null)
            return;
        commandWriting = true;
        call("requestFlashing");
    }

    public boolean isFlashing() {
        return flashing;
    }

    public boolean isCommandWriting() {
        return commandWriting;
    }

    public void startPolling() {
        call("startPolling");
    }

    public void stopPolling() {
        call("stopPolling");
    }

    public void powerOn() {
        call("powerOn");
    }

    public void powerOff() {
        call("powerOff");
    }

    public void transmitApdu(byte[] apdu, IBleNfcApduListener listener) {
        apduListener = listener;
        // The cast passes the array as the single argument, so call matches a one-parameter
        // transmitApdu. Each call replaces the listener, so only the latest one receives
        // responses.
        call("transmitApdu", (Object) apdu);
    }

    public void removeApduListener() {
        apduListener = null;
    }
}
