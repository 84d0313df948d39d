/*
 * Robolectric tests for DeviceUtil's country and language lookups. Location is denied at the start
 * of each test and granted by grantLocation, and a shadow geocoder turns any location into France.
 * Without a request, getCountryCode answers at once and never uses the callback. With a request,
 * it returns an empty string, asks for location and answers once through the callback on the next
 * resume.
 */
package com.android.wathl.mygame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceUtilTest.ShadowFranceGeocoder.class)
public class DeviceUtilTest {
    /** A geocoder that places every location in France. */
    @Implements(Geocoder.class)
    public static class ShadowFranceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.FRANCE);
            address.setCountryCode("FR");
            return Collections.singletonList(address);
        }
    }

    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Records what the callback gets, in order; a fresh list for each test.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Denied first, so that only grantLocation makes location usable.
        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        // Gives a last known GPS location for the shadow geocoder to resolve; the coordinates only
        // need to exist.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void getCountryCodeAnswersAtOnceFromSimNetworkLanguageOrLocation() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        DeviceUtil util = new DeviceUtil(activity, answers::add);
        shadowOf(tm).setSimCountryIso("DE");
        shadowOf(tm).setNetworkCountryIso("IT");
        // The SIM wins over the network, and the result is lower-cased: DE gives de.
        assertEquals("de", util.getCountryCode(false));
        shadowOf(tm).setSimCountryIso("");
        // With the SIM code empty, the network code is used.
        assertEquals("it", util.getCountryCode(false));
        shadowOf(tm).setNetworkCountryIso("");
        Locale.setDefault(new Locale("vi"));
        // With both empty, the default locale decides: the language vi is expected to give the
        // country vn.
        assertEquals("vn", util.getCountryCode(false));

        grantLocation();
        // Once location is granted, the geocoded country is used before the language.
        assertEquals("fr", util.getCountryCode(false));
        assertEquals(Collections.emptyList(), answers);
    }

    @Test
    public void getCountryCodeWithRequestAnswersThroughTheCallbackOnNextResume() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("US");
        DeviceUtil util = new DeviceUtil(activity, answers::add);

        // Asks for both location permissions and returns empty instead of a code.
        assertEquals("", util.getCountryCode(true));
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Permissions are still denied, so the resume answers from the SIM with us.
        controller.pause().resume();
        assertEquals(List.of("us"), answers);
        controller.pause().resume();
        // A second resume adds nothing, since each request is answered once.
        assertEquals(List.of("us"), answers);

        assertEquals("", util.getCountryCode(true));
        grantLocation();
        controller.pause().resume();
        controller.pause().resume();
        // With location granted the answer is fr even though the SIM still says US, and the extra
        // resume again adds nothing.
        assertEquals(List.of("us", "fr"), answers);
    }

    @Test
    public void getLanguageCodeIsTheDeviceLanguage() {
        Locale.setDefault(Locale.FRANCE);
        // One-argument constructor, with no callback; the language comes from the default locale.
        assertEquals("fr", new DeviceUtil(activity).getLanguageCode());
    }
}
