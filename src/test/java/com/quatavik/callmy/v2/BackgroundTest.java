package com.quatavik.callmy.v2;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final String PHONE = "+4791234567";
    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.start(context);
        server.addUser(PHONE, null);
        Harness.register(context, server, PHONE);
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Job 20: BOOT_COMPLETED restarts monitoring while sharing and the SOS service while an SOS id is stored; else nothing. */
    @Test
    public void bootRestartsMonitoringAndSos() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Harness.idle());
        assertTrue(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(context).getNextStartedService());

        Settings.setIsSharingLocation(context, true);
        new SOSServiceStatus(context).setSOSId("7");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Harness.idle());
        assertEquals(1, locations().getLocationRequests(LocationManager.GPS_PROVIDER).size());
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(SOSTimerService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("triggeredSos", false));
    }

    /** Job 21: a fix the location client delivers to LocationUpdatedReceiver reaches the server, with the location-enabled header. */
    @Test
    public void backgroundLocationReachesServer() throws Exception {
        Settings.setIsSharingLocation(context, true);
        LocationService.startMonitoringLocation(context);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        locations().simulateLocation(fix);
        assertTrue(Harness.idle());
        assertEquals(1, server.user(PHONE).locations.size());
        assertArrayEquals(new double[]{59.91, 10.75, 8}, server.user(PHONE).locations.get(0), 1e-6);
        assertEquals("true", server.lastHeader(PHONE, "X-DeviceLocationEnabled"));

        // Location turned back on: the availability result sends the last known fix.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(Harness.idle());
        assertEquals(2, server.user(PHONE).locations.size());
        assertArrayEquals(new double[]{59.91, 10.75, 8}, server.user(PHONE).locations.get(1), 1e-6);
    }
}
