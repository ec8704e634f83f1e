/*
 * Base activity that gets a Bluetooth LE device connected once Bluetooth is on and coarse location
 * permission is granted. verifyBleState either connects through bleManager or shows
 * BTDeviceHelpFragment, whose buttons start the enable and permission requests. Their results come
 * back through onActivityResult and onRequestPermissionsResult, which refresh the dialog, connect
 * and close it. The connection uses the device name saved in DocumentReader settings, or else
 * scans, saves the first device found and connects to it by name. A subclass must assign
 * bleManager before connecting; completeUsingBle releases it and sets it to null.
 */
package com.ralnevio.documentreader.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.utils.PermissionsHelper;

abstract class BTDeviceActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    /**
     * Request code for the location settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_LOCATION = 196;

    protected final int REQUEST_ENABLE_BT = 197;
    protected BLEWrapper bleManager;

    protected BTDeviceHelpFragment btDeviceHelpFragment;
    /**
     * Main-looper handler, so showing the dialog always runs on the UI thread after the current
     * callback returns.
     */
    protected Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set in onResume and cleared in onPause; showBTDeviceHelpDialog checks it because a fragment
     * shown while paused could fail.
     */
    protected boolean isActivityVisible = false;
    /**
     * Set when the dialog is requested while paused; onResume consumes it and shows the dialog.
     */
    protected boolean isNeedShowHelpFragment = false;
    /**
     * True from the start of a scan for an unnamed device until a connect by name is issued; read
     * by isSearchBTDevice.
     */
    private boolean deviceScanStarted = false;

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;

        if (isNeedShowHelpFragment) {
            isNeedShowHelpFragment = false;
            showBTDeviceHelpDialog();
        }

        // The user may have changed Bluetooth or location settings while away, so the dialog's
        // buttons are recomputed.
        if (btDeviceHelpFragment != null && btDeviceHelpFragment.isVisible()) {
            btDeviceHelpFragment.updatedUI();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now on; the dialog is closed only if permission and location
                // services are also in place, since otherwise it still has something to fix.
                btDeviceHelpFragment.updatedUI();
                if (PermissionsHelper.isPermissionGranted(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) && isLocationServiceEnabled()) {
                    // Connects first: the dialog's dismiss listener reads the connection state.
                    connectToTorch();
                    if (btDeviceHelpFragment.isVisible())
                        btDeviceHelpFragment.dismissAllowingStateLoss();
                }
            }
        } else if (requestCode == REQUEST_ENABLE_LOCATION) {
            // resultCode is not consulted here; the state is re-read from the system instead.
            btDeviceHelpFragment.updatedUI();
            if (isBleEnabled() && PermissionsHelper.isPermissionGranted(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (!bleManager.isConnected())
                    connectToTorch();

                if (btDeviceHelpFragment.isVisible())
                    btDeviceHelpFragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // 198: location permission request code
        if (requestCode == 198) {
            // An empty grantResults array counts as a denial.
            if (isBleEnabled() && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calls internalConnect directly, since the grant was just confirmed.
                internalConnect();

                if (btDeviceHelpFragment.isVisible())
                    btDeviceHelpFragment.dismiss();
            } else
                PermissionsHelper.setShouldShowStatus(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }


    @Override
    public void onBackPressed() {
        // BLE is released before leaving, then the client is notified with code 2.
        completeUsingBle();
        DocumentReader.Instance().notifyClient(2, null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Callbacks are removed so bleManager no longer calls into this destroyed activity.
        if (bleManager != null)
            bleManager.removeAllCallbacks();
    }

    protected void verifyBleState() {
        ensureBleSupported();

        // Connects only when Bluetooth is on and the permission is both granted and not marked as
        // denied; any other case opens the help dialog.
        if(isBleEnabled() && !PermissionsHelper.isPermissionsDenied(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                && PermissionsHelper.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            connectToTorch();
        }
        else {
            showBTDeviceHelpDialog();
        }
    }

    /**
     * Returns true when no LocationManager exists, so its absence never blocks connecting. A
     * provider check that throws counts as disabled. Example: GPS off and network on gives true;
     * only both off gives false.
     */
    protected boolean isLocationServiceEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return true;

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        return !(!gps_enabled && !network_enabled);
    }

    private void ensureBleSupported() {
        // A device without the BLE feature gets a long toast and the activity is finished.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isBleEnabled() {
        // False below API 18, when there is no BluetoothManager or adapter, or when the adapter is
        // off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;
        BluetoothManager btManager = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
        if (btManager == null)
            return false;
        BluetoothAdapter btAdapter = btManager.getAdapter();
        return (btAdapter != null && btAdapter.isEnabled());
    }

    public void requestEnableBle() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system prompt's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    protected void requestEnableLocationService() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
    }

    protected void connectToTorch() {
        // Does nothing without the permission, when already connected, or below API 18.
        if(!PermissionsHelper.isPermissionGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            return;

        if (!bleManager.isConnected() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2))
            internalConnect();
    }

    protected void completeUsingBle() {
        // Callbacks are removed before disconnecting so disconnect events do not reach the
        // activity; the null makes internalConnect and pending scan results return early. A second
        // call does nothing.
        if (this.bleManager != null) {
            this.bleManager.removeAllCallbacks();
            this.bleManager.disconnect();
            this.bleManager = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void internalConnect() {
        if(bleManager == null)
            return;

        // With a saved name it connects directly. Otherwise it scans; the first device reported
        // stops the scan, its name is saved, and the recursive call then takes the connect-by-name
        // path.
        if(DocumentReader.Instance().functionality().getBtDeviceName() != null) {
            bleManager.connect(DocumentReader.Instance().functionality().getBtDeviceName());
            deviceScanStarted = false;
        } else {
            deviceScanStarted = true;
            bleManager.startDeviceScan(new BluetoothAdapter.LeScanCallback() {
                @SuppressLint("MissingPermission")
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // bleManager may have been released by completeUsingBle while a scan result
                    // was still pending.
                    if(bleManager == null)
                        return;

                    bleManager.stopDeviceScan();
                    DocumentReader.Instance().functionality().edit().setBtDeviceName(device.getName()).apply();
                    internalConnect();
                }
            });
        }
    }

    protected void showBTDeviceHelpDialog() {
        // While paused the request is only flagged; onResume shows the dialog later.
        if (!isActivityVisible) {
            isNeedShowHelpFragment = true;
        }
        else
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Visibility is checked again because the activity can pause between post and
                    // run.
                    if (!isActivityVisible) {
                        isNeedShowHelpFragment = true;
                        return;
                    }

                    if (btDeviceHelpFragment == null) {
                        btDeviceHelpFragment = new BTDeviceHelpFragment();
                    }
                    // One fragment instance is reused; the isAdded check keeps it from being added
                    // twice when requests overlap.
                    if (!btDeviceHelpFragment.isVisible() && !btDeviceHelpFragment.isAdded()) {
                        btDeviceHelpFragment.showNow(getSupportFragmentManager(), "");
                    }
                }
            });
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Dismissing the dialog restores the hidden navigation and status bars.
        hideNavBarAndStatusBar();
    }

    protected void updateBatteryLevel(int batteryLevel, ImageView batteryView) {
        // Levels 76 and above use battery_4, 51 to 75 battery_3, 26 to 50 battery_2, and the rest
        // battery_1; for example 60 picks battery_3, and a negative value picks battery_1.
        if(batteryLevel >= 76)
            batteryView.setImageResource(R.drawable.battery_4);
        else if(batteryLevel >= 51)
            batteryView.setImageResource(R.drawable.battery_3);
        else if(batteryLevel >= 26)
            batteryView.setImageResource(R.drawable.battery_2);
        else
            batteryView.setImageResource(R.drawable.battery_1);

        batteryView.setVisibility(View.VISIBLE);
    }

    protected boolean isSearchBTDevice() {
        // True while the wrapper reports it is searching or while this activity's own scan is
        // running.
        return bleManager.getConnectionState() == BLEWrapper.STATE_SEARCHING || deviceScanStarted;
    }
}
