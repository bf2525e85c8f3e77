/*
 * Runs the SOS timer end to end under Robolectric against a test server, with one registered phone
 * user per test. startTimer opens the timer from the main menu, fills in the configure screen,
 * builds the started service by hand and registers its binder, so the countdown screen can bind to
 * it. The tests then move the main looper's clock forward and poll with await, because the
 * countdown ticks from its own thread. They check the server's timer record, the notification text
 * and the label's seconds. Other tests cover a screen whose service never binds, a service
 * restarted with no intent, and CustomCountdownTimer on its own.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SOSTimerTest {

    /**
     * Every server lookup in these tests goes through server.user(PHONE), so this must match the
     * user added and registered in setUp.
     */
    private static final String PHONE = "+4791234567";
    /** The root's link to a running timer, as the cached root JSON holds it. */
    private static final String TIMER_LINK = "\"rel\":\"sostimer\"";
    private Application context;
    private StandInServer server;
    /**
     * Set only by startTimer; a test that never calls it leaves this null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Harness.start(context);
        server.addUser(PHONE, null);
        Harness.register(context, server, PHONE);
        // Makes Settings.canDrawOverlays report true for the rest of the test.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no test's server outlives it.
        server.stop();
    }

    /** Job 13: a timer from the menu counts down, reminds, is extended and cancelled from its notification. */
    @Test
    public void timerStartsExtendsAndCancels() throws Exception {
        // Two minutes is 120 seconds on the server, so more than 100 remain right after the start.
        SOSTimerActivity timer = startTimer("2", "Walking home");
        StandInServer.Timer onServer = server.user(PHONE).timer;
        assertEquals("Walking home", onServer.reason);
        assertTrue(onServer.running() && onServer.remainingSeconds() > 100);
        TextView label = timer.findViewById(R.id.id_soscountdown_time_remaining_textview);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Polled rather than read once, because the service posts its notification through work
        // that runs on the looper.
        await(() -> "SOS Timer Running".equals(text(nm)));
        Notification n = shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID);
        assertEquals("Cancel Timer", n.actions[0].title.toString());

        // Moving 70 of the 120 seconds forward leaves about 50, so the label should read between
        // 41 and 50 and the notification should carry the under-a-minute reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        await(() -> seconds(label) > 40 && seconds(label) <= 50);
        assertEquals("Less than 1 minute remaining.", text(nm));

        // A running timer in the root sends the main screen to the countdown.
        main.pause().resume();
        Harness.idle();
        assertEquals(SOSTimerActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new RootTaskCache(context).Get().contains(TIMER_LINK));

        // Taken from the server's record, so the extension is measured on the server rather than
        // on the label.
        int before = onServer.remainingSeconds();
        // The extend button opens a confirmation dialog; only its positive button sends the
        // extension.
        button(timer, R.string.extend_timer).performClick();
        Harness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        // The margin of 30 seconds holds whatever the exact extension length is.
        assertTrue(onServer.remainingSeconds() > before + 30);
        await(() -> seconds(label) > 100);
        // The extended countdown reminds again below one minute.
        Notification reminded = shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID);
        // From just over 100 seconds, 50 more seconds bring the label below 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        await(() -> seconds(label) < 60 && shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID) != reminded);

        // The Cancel Timer action of the first notification, taken at the start, still stops the
        // timer after the reminders replaced the notification.
        n.actions[0].actionIntent.send();
        Harness.idle();
        assertFalse(onServer.active);
        assertFalse(new RootTaskCache(context).Get().contains(TIMER_LINK));
        assertTrue(timer.isFinishing());
        assertNull(shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID));
        // Once the timer is cancelled, the label is driven down to zero.
        await(() -> seconds(label) == 0);
    }

    /** Job 13: a timer that runs out switches to SOS on the server and opens the SOS screen. */
    @Test
    public void expiredTimerSwitchesToSos() throws Exception {
        // One minute with an empty reason; moving the clock 61 seconds runs it past its end.
        SOSTimerActivity timer = startTimer("1", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The server records an active SOS only after the expired timer reports in, so this is
        // polled.
        await(() -> server.user(PHONE).activeSos() != null);
        assertFalse(server.user(PHONE).timer.running());
        assertTrue(timer.isFinishing());
        assertEquals(SOSActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    /** Error path: before its service connects, the timer screen shows the extend dialog once, tells the user that extend and deactivate failed, and panic still starts the SOS. */
    @Test
    public void timerScreenBeforeItsServiceConnects() throws Exception {
        // Any bind to SOSTimerService now fails, so the screen never gets its service connection.
        shadowOf(context).declareComponentUnbindable(new ComponentName(context, SOSTimerService.class));
        ActivityController<SOSTimerActivity> controller = Robolectric.buildActivity(SOSTimerActivity.class,
                new Intent(context, SOSTimerActivity.class).setAction("com.quatavik.callmy.v2.EXTEND_SOS_TIMER")).setup();
        // A pause and resume must not open the dialog again: exactly one fragment is expected
        // below.
        controller.pause().resume();
        Harness.idle();
        SOSTimerActivity timer = controller.get();
        List<Fragment> shown = timer.getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        ((AlertDialog) ((DialogFragment) shown.get(0)).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals("Cannot Extend Timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        button(timer, R.string.deactivate_timer).performClick();
        Harness.idle();
        assertEquals("Cannot Deactivate Timer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the failures, no progress dialog may be left showing.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        button(timer, R.string.panic).performClick();
        // Panic still works with no connection: it starts a service with triggeredSos set and
        // opens SOSActivity.
        assertTrue(shadowOf(context).getNextStartedService().getBooleanExtra("triggeredSos", false));
        assertEquals(SOSActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertTrue(timer.isFinishing());
    }

    /** Error path: restarted with no intent, the service drops a countdown whose time it lost and goes on with a registered SOS. */
    @Test
    public void restartWithNoIntentKeepsOnlyTheSos() throws Exception {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        SOSTimerService countdown = Robolectric.buildService(SOSTimerService.class).create().get();
        // A null intent with START_FLAG_RETRY is how the system restarts a killed service; with no
        // SOS stored, the countdown's time is gone, so the service stops itself and posts nothing.
        countdown.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(countdown).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID));

        // Stores the id and deactivate URL that a registered SOS leaves behind; a second service
        // restarted in the same way then shows SOS Activated.
        SOSServiceStatus status = new SOSServiceStatus(context);
        status.setSOSId("7");
        status.setDeactivateUrl("/api/v2/sos/7");
        SOSTimerService sos = Robolectric.buildService(SOSTimerService.class).create().get();
        sos.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertEquals("SOS Activated", shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Rule: CustomCountdownTimer's extendTime moves its end; cancel calls onCancel and stops the ticks. */
    @Test
    public void countdownExtendsAndCancels() throws Exception {
        List<Long> ticks = new ArrayList<>();
        // Slot 0 counts onFinish calls and slot 1 counts onCancel calls; an array lets the
        // anonymous listener change them.
        int[] ends = new int[2];
        // Ten seconds with a tick every 50 ms.
        CustomCountdownTimer countdown = new CustomCountdownTimer(10000, 50, new CustomCountdownTimer.TimerTickListener() {
            public void onTick(long millis) {
                ticks.add(millis);
            }

            public void onFinish() {
                ends[0]++;
            }

            public void onCancel() {
                ends[1]++;
            }
        });
        countdown.start();
        assertTrue(countdown.isTimerRunning());
        await(() -> !ticks.isEmpty());
        // Adds 5000 ms to the remaining time, so ticks go from just under 10000 to just under
        // 15000, above 14000.
        countdown.extendTime(5000);
        await(() -> ticks.get(ticks.size() - 1) > 14000);
        // Twelve seconds off just under 15000 ms leaves just under 3000, which is why the last
        // tick must be above 2000 and at most 3000, with onFinish not yet called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        await(() -> ticks.get(ticks.size() - 1) <= 3000);
        assertTrue(ticks.get(ticks.size() - 1) > 2000);
        assertEquals(0, ends[0]);

        countdown.cancel();
        assertFalse(countdown.isTimerRunning());
        await(() -> ends[1] > 0);
        int count = ticks.size();
        // After cancel, five seconds of clock plus 200 ms of real time give the tick thread a
        // chance to run; an unchanged tick count shows the ticks stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        Harness.idle();
        assertEquals(count, ticks.size());
        assertEquals(0, ends[0]);
    }

    /** Opens the timer set-up from the menu (hidden while the root refuses it), starts it and runs its service. */
    private SOSTimerActivity startTimer(String minutes, String reason) throws Exception {
        // The false in this call and the true in the next decide whether the root offers the
        // timer, as the menu checks around them show.
        server.setSosFeatures(PHONE, true, false, "112");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Harness.idle();
        assertFalse(menuShows(main.get(), R.id.action_sos_timer));
        server.setSosFeatures(PHONE, true, true, "112");
        main.pause().resume();
        Harness.idle();
        assertTrue(menuShows(main.get(), R.id.action_sos_timer));
        // The click starts SOSConfigureTimerActivity, which is then built from that started
        // intent.
        shadowOf(main.get()).clickMenuItem(R.id.action_sos_timer);
        SOSConfigureTimerActivity configure = Robolectric.buildActivity(SOSConfigureTimerActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        ((EditText) configure.findViewById(R.id.id_countdown_length)).setText(minutes);
        ((EditText) configure.findViewById(R.id.id_countdown_reason)).setText(reason);
        button(configure, R.string.start_timer).performClick();

        // Robolectric records the service start but does not run it, so the service is built from
        // that intent and given its start command.
        Intent serviceIntent = shadowOf(context).getNextStartedService();
        SOSTimerService service = Robolectric.buildService(SOSTimerService.class, serviceIntent).create().startCommand(0, 1).get();
        // Registers the binder, so the countdown screen's bindService connects to this service
        // instance.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, SOSTimerService.class), service.onBind(serviceIntent));
        SOSTimerActivity timer = Robolectric.buildActivity(SOSTimerActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        Harness.idle();
        return timer;
    }

    /**
     * Runs both onCreateOptionsMenu and onPrepareOptionsMenu, so the visibility reflects the
     * prepare step. An id missing from the menu makes findItem return null and this throw.
     */
    static boolean menuShows(android.app.Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /**
     * Finds a view by its visible text and returns the first match; if nothing matches, get(0)
     * throws.
     */
    private static View button(android.app.Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The countdown label ("m min, s sec") in seconds. */
    private static int seconds(TextView label) {
        // Splits on runs of non-digits, so "1 min, 45 sec" gives "1" and "45", that is 60 + 45 =
        // 105.
        String[] parts = label.getText().toString().split("\\D+");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String text(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(SOSTimerService.NOTIFICATION_ID);
        // Returns null when no notification is posted, so the awaits that compare text simply stay
        // false.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the main looper until done holds; the countdown ticks from its own thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms, about four seconds of real time, before the final assertion
        // fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Harness.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
