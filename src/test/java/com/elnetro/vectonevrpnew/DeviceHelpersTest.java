/*
 * Robolectric tests of three device helpers. DeviceDetails gives the telephony device id and the
 * battery level from the sticky ACTION_BATTERY_CHANGED broadcast. LocationDetails gives the GPS
 * last known position, its accuracy and a Geocoder address. Logger.hideKeyboard closes the soft
 * keyboard. Each test grants the permission its helper uses and seeds the shadowed system service
 * before calling the helper. LocationDetails is a singleton, and the test sets its static ctx
 * before calling getInsatnce.
 */
package com.elnetro.vectonevrpnew;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceDetailsGiveTheBatteryLevelAndTheDeviceId() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        DeviceDetails device = new DeviceDetails(app);
        assertEquals("356938035643809", device.getDeviceId());
        // The broadcast is sent after the helper is built and is still picked up. Level 45 of
        // scale 50 gives 45 * 100 / 50 = 90 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        assertEquals(90, device.getBatteryLevel());
    }

    @Test
    public void locationDetailsGiveThePositionAddressAndAccuracy() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.8467);
        fix.setLongitude(4.3525);
        fix.setAccuracy(12f);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and holds a last known fix, so the helper has a position to
        // report.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        LocationDetails.ctx = app;
        LocationDetails details = LocationDetails.getInsatnce();
        // This address is given to the Geocoder the helper keeps in its private field geocoder,
        // reached by reflection. Its three lines and the country name come back joined by commas
        // with no spaces.
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "Grote Markt 1");
        address.setAddressLine(1, "1000 Brussel");
        address.setAddressLine(2, "Brussels");
        address.setCountryName("Belgium");
        ((ShadowGeocoder) Shadow.extract(ReflectionHelpers.<Geocoder>getField(details, "geocoder")))
                .setFromLocation(Collections.singletonList(address));

        assertEquals(50.8467, details.getLatitude(), 1e-9);
        assertEquals(4.3525, details.getLongitude(), 1e-9);
        assertEquals("Grote Markt 1,1000 Brussel,Brussels,Belgium", details.getAddress());
        // Accuracy is returned as the float's text, so 12f becomes "12.0".
        assertEquals("12.0", details.getAccuracy());
    }

    @Test
    public void loggerHidesTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        // The field is focused and the keyboard shown first, so the assertion can see hideKeyboard
        // change its visibility.
        field.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        Logger.hideKeyboard(activity);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
