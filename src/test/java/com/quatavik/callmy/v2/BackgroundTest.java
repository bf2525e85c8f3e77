/*
 * Robolectric tests of background work against a server started by Harness. Before each test a
 * user is registered and both location permissions are granted, and the server is stopped
 * afterwards. The tests drive boot broadcasts and simulated fixes through the shadow
 * LocationManager. They also clear static state by reflection to act like a new process, and call
 * task callbacks after their context has been collected. Each check follows an asserted
 * Harness.idle().
 */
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
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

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

    /**
     * The key under which the server records this user's locations and request headers.
     */
    private static final String PHONE = "+4791234567";
    /**
     * The application context, whose shadow records broadcasts, started services and location
     * requests.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.start(context);
        server.addUser(PHONE, null);
        Harness.register(context, server, PHONE);
        // Granted up front so the location requests the tests assert on can be made without a
        // prompt.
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
        // First boot with nothing stored: no GPS request is made and no service is started.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Harness.idle());
        assertTrue(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(context).getNextStartedService());

        // Sharing plus a stored SOS id must bring both back on the next boot.
        Settings.setIsSharingLocation(context, true);
        new SOSServiceStatus(context).setSOSId("7");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Harness.idle());
        // Exactly one GPS request shows that monitoring started once, not twice.
        assertEquals(1, locations().getLocationRequests(LocationManager.GPS_PROVIDER).size());
        Intent service = shadowOf(context).getNextStartedService();
        // The SOS restart goes to SOSTimerService with triggeredSos set to true.
        assertEquals(SOSTimerService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("triggeredSos", false));
    }

    /** Job 21: a fix the location client delivers to LocationUpdatedReceiver reaches the server, with the location-enabled header. */
    @Test
    public void backgroundLocationReachesServer() throws Exception {
        Settings.setIsSharingLocation(context, true);
        LocationService.startMonitoringLocation(context);
        // These values come back unchanged as latitude, longitude and accuracy, compared within
        // 1e-6 below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        locations().simulateLocation(fix);
        assertTrue(Harness.idle());
        assertEquals(1, server.user(PHONE).locations.size());
        assertArrayEquals(new double[]{59.91, 10.75, 8}, server.user(PHONE).locations.get(0), 1e-6);
        // The header value is compared as the string "true".
        assertEquals("true", server.lastHeader(PHONE, "X-DeviceLocationEnabled"));

        // Location turned back on: the availability result sends the last known fix.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Turning the network provider off and then on yields a second upload equal to the first
        // fix, which is the last known one.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(Harness.idle());
        assertEquals(2, server.user(PHONE).locations.size());
        assertArrayEquals(new double[]{59.91, 10.75, 8}, server.user(PHONE).locations.get(1), 1e-6);
    }

    /** Error path: stop in a new process, where start never ran, removes the updates an earlier process asked for. */
    @Test
    public void stopInANewProcessRemovesEarlierUpdates() throws Exception {
        LocationService.startMonitoringLocation(context);
        assertEquals(1, locations().getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Clears the static mPendingIntent, so the name must match the field in LocationService.
        Field pendingIntent = LocationService.class.getDeclaredField("mPendingIntent");
        pendingIntent.setAccessible(true);
        pendingIntent.set(null, null); // as a new process finds it
        LocationService.stopMonitoringLocation(context);
        // An empty request list proves stop removes the updates without relying on the stored
        // PendingIntent.
        assertTrue(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** Error path: a task whose screen was closed and collected before its request returned ends without a callback. */
    @Test
    public void tasksOfACollectedScreenEndQuietly() throws Exception {
        // A wrapper referenced only by this local can be collected, which the application context
        // never would be.
        Context screen = new ContextWrapper(context);
        WeakReference<Context> collected = new WeakReference<>(screen);
        JoinGroupTask join = new JoinGroupTask(screen, "1234");
        LoadGroupsTask groups = new LoadGroupsTask(screen, "/api/v2/groups");
        LoadMessageContentTask content = new LoadMessageContentTask(screen, new Message());
        LoadMessagesTask messages = new LoadMessagesTask(screen, "/api/v2/messages");
        LoadUserSettingsTask settings = new LoadUserSettingsTask(screen, "/api/v2/settings");
        LogOutTask logOut = new LogOutTask(new WeakReference<>(screen));
        PerformCheckInTask checkIn = new PerformCheckInTask(screen, "/api/v2/checkin");
        RegisterEmailAddressTask email = new RegisterEmailAddressTask(screen, "a@example.com", null);
        RegisterNumberTask number = new RegisterNumberTask(screen, PHONE, null, "device");
        // Collection succeeds only if every task holds the context weakly. The loop collects up to
        // 100 times with 10 ms pauses, about a second in all, and assertNull fails if any strong
        // reference remains.
        screen = null;
        for (int i = 0; i < 100 && collected.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(collected.get());

        // These callbacks are called directly on the test thread with failure results. No
        // assertion follows, so passing means none of them throws with its context gone.
        join.onPostExecute(new JoinGroupTaskResult("failed"));
        groups.onPostExecute(new LoadGroupsTaskResult(OperationTaskResultCode.FAILURE));
        content.onPostExecute(new LoadMessageContentTaskResult(OperationTaskResultCode.FAILURE));
        messages.onPostExecute(new LoadMessagesTaskResult(OperationTaskResultCode.FAILURE));
        settings.onPostExecute(new LoadUserSettingsTaskResult(OperationTaskResultCode.FAILURE));
        logOut.onPostExecute(new LogOutTaskResult(false));
        checkIn.onPostExecute(new PeformCheckInTaskResult(OperationTaskResultCode.FAILURE));
        email.onPostExecute(new RegisterEmailAddressTaskResult("error"));
        number.onPostExecute(new RegisterNumberTaskResult("error"));
    }
}
