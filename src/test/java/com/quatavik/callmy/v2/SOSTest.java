/*
 * Robolectric tests for SOS and location. setUp registers one number without an email address,
 * grants fine and coarse location permissions and enables the GPS provider. The fix helper feeds a
 * simulated GPS location through the shadow LocationManager and idles the main looper. The first
 * test drives SOS from the main menu through SOSTimerService and SOSActivity to deactivation,
 * checking the server's SOS record and the cached root. The second feeds ResponseActivity a series
 * of fixes to see which one it settles on and shows.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SOSTest {

    private static final String PHONE = "+4791234567";
    /** The root's link to an active SOS, as the cached root JSON holds it. */
    private static final String SOS_LINK = "\"rel\":\"sos\"";
    private Application context;
    private StandInServer server;
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Harness.start(context);
        server.addUser(PHONE, null);
        Harness.register(context, server, PHONE);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        lm = context.getSystemService(LocationManager.class);
        // Every fix below comes from the GPS provider, which is enabled here.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 14: SOS from the menu, its location on the server, audio refused, held 3 s to deactivate. */
    @Test
    public void sosSendsLocationAndDeactivatesByHolding() throws Exception {
        // With the first feature flag false, the SOS menu item is hidden, as the next assertion
        // checks.
        server.setSosFeatures(PHONE, false, true, "112");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.idle();
        assertFalse(SOSTimerTest.menuShows(main.get(), R.id.action_sos));
        server.setSosFeatures(PHONE, true, true, "112");
        // Pausing and resuming makes the main screen reload, after which the item shows.
        main.pause().resume();
        Harness.idle();
        assertTrue(SOSTimerTest.menuShows(main.get(), R.id.action_sos));
        shadowOf(main.get()).clickMenuItem(R.id.action_sos);
        // The menu starts the timer service with triggeredSos set to true and opens SOSActivity.
        Intent serviceIntent = shadowOf(context).getNextStartedService();
        assertTrue(serviceIntent.getBooleanExtra("triggeredSos", false));
        assertEquals(SOSActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        SOSTimerService service = Robolectric.buildService(SOSTimerService.class, serviceIntent).get();
        // Called without the controller, which runs the main looper and with it a fast reply.
        service.onCreate();
        service.onStartCommand(serviceIntent, 0, 1);
        // Until the registration's reply, location results wait rather than registering again.
        assertTrue(new SOSServiceStatus(context).isRegistering());
        // SOSActivity binds again on every status broadcast. A device connects a bound connection
        // once; Robolectric would connect it again each time, without end, so later binds fail.
        ComponentName component = new ComponentName(context, SOSTimerService.class);
        // The binder marks the component unbindable the first time getService is called, so only
        // the first bind connects.
        shadowOf(context).setComponentNameAndServiceForBindService(component, service.new LocalBinder() {
            @Override
            public SOSTimerService getService() {
                shadowOf(context).declareComponentUnbindable(component);
                return super.getService();
            }
        });
        ActivityController<SOSActivity> sosScreen = Robolectric.buildActivity(SOSActivity.class).setup();
        SOSActivity sos = sosScreen.get();
        assertTrue(Harness.idle());
        StandInServer.Sos record = server.user(PHONE).activeSos();
        assertNotNull(record);
        // The server record's audio password is stored in SOSServiceStatus.
        assertEquals(record.audioPassword, new SOSServiceStatus(context).getAudioPassword());
        assertEquals(View.VISIBLE, sos.findViewById(R.id.sos_activity_alert_active_imageView).getVisibility());
        assertEquals(View.VISIBLE, sos.findViewById(R.id.sos_activity_location_active_imageView).getVisibility());

        // Latitude 59.91, longitude 10.75, accuracy 8 m. The server stores each location as
        // latitude, longitude and accuracy, compared below within 1e-6.
        fix(59.91, 10.75, 8, false);
        assertTrue(Harness.idle());
        assertArrayEquals(new double[]{59.91, 10.75, 8}, record.locations.get(0), 1e-6);
        // The audio SDK's licence check refuses, so audio never becomes active.
        assertEquals(View.VISIBLE, sos.findViewById(R.id.sos_activity_audio_progressbar).getVisibility());
        assertEquals(View.GONE, sos.findViewById(R.id.sos_activity_audio_active_imageView).getVisibility());

        // An active SOS in the root sends the main screen to the SOS screen.
        main.pause().resume();
        Harness.idle();
        assertEquals(SOSActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // The root cached by the reload holds the sos link.
        assertTrue(new RootTaskCache(context).Get().contains(SOS_LINK));

        sos.findViewById(R.id.fragment_activity_sos_deactivate_button)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // No ACTION_UP is sent, so the button stays held. After 2.9 s the SOS is still active; the
        // further 0.1 s reaches 3 s and deactivates it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(record.active);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Harness.idle();
        assertFalse(record.active);
        // Deactivation also removes the sos link from the cached root.
        assertFalse(new RootTaskCache(context).Get().contains(SOS_LINK));
        assertTrue(sos.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        // The closing screen stops listening to the service's broadcasts.
        sosScreen.pause();
        // Every receiver still registered after the pause is checked for the sosUpdate action.
        for (ShadowApplication.Wrapper receiver : shadowOf(context).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction("com.quatavik.broadcast.sosUpdate"));
        }
    }

    /** Rule: LocationService keeps the first fix, takes a more accurate one, keeps the earlier on a tie, settles on the fourth. */
    @Test
    public void locationServiceSettlesOnTheBestFix() {
        // Trace: the fix at 20 m is kept first, 10 m is better, the second 10 m ties so latitude 2
        // stays, and 15 m is worse. On the fourth fix the screen settles on 2.0,10.0 and its
        // listener is removed.
        TextView shown = respondingWithLocation();
        fix(1, 10, 20, false);
        fix(2, 10, 10, false);
        fix(3, 10, 10, false);
        assertEquals("Determining your location...", shown.getText().toString());
        fix(4, 10, 15, false);
        assertEquals("2.0,10.0", shown.getText().toString());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // Under 5 m settles at once, but not while the fix reports a speed.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shown = respondingWithLocation();
        // At 4 m the fix is under 5 m but carries a speed, so it does not settle. The 3 m fix
        // without speed settles at once, although only two fixes have arrived.
        fix(6, 10, 4, true);
        assertEquals("Determining your location...", shown.getText().toString());
        fix(7, 10, 3, false);
        assertEquals("7.0,10.0", shown.getText().toString());
    }

    private TextView respondingWithLocation() {
        // An unread message that requires a location makes ResponseActivity wait for a fix.
        Message message = new Message();
        message.setIsRead(false);
        message.setDateSent(new Date());
        message.setResponseRequireLocation(true);
        ResponseActivity activity = Robolectric.buildActivity(ResponseActivity.class,
                new Intent(context, ResponseActivity.class).putExtra("mMessage", message)).setup().get();
        // Idling runs the screen's queued main-thread work before its location text view is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.response_location_textview);
    }

    private void fix(double latitude, double longitude, float accuracy, boolean speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Speed is set only when asked, so every other fix reports none.
        if (speed) location.setSpeed(1.5f);
        // Each fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        // Idling after each fix delivers it and its effects on the main thread before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
