/*
 * Exercises the main screen against a local server: lists built from the server's messages and
 * groups, log out, the trip to alert configuration and back, device rejection on the root request,
 * cached content shown before the network answers, and unreadable 200 bodies. setUp creates and
 * registers a user. Helpers open the screen and wait for background work, read list rows through
 * the adapters, tap menu items and inspect the latest dialog. One test uses synchronized blocks on
 * the server to look at the screen between its cached and live states.
 */
package com.quatavik.callmy.v2;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String PHONE = "+447700900123";

    private Context context;
    private StandInServer server;
    /**
     * Holds the bearer token from registration; rootRejectionRemovesTheAccount replaces it each
     * time it registers the device again.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = Harness.start(context);
        server.addUser(PHONE, "ann@example.com");
        token = Harness.register(context, server, PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity open() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Harness.idle());
        return a;
    }

    private static boolean registrationShown(Activity a) {
        // Registration counts as shown only when its layout is visible and the content layout is
        // gone; either one alone does not count.
        return a.findViewById(R.id.main_register_layout).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.main_content_layout).getVisibility() == View.GONE;
    }

    /** The texts of one view in every row of a list, as the list draws them. */
    private static List<String> rows(Activity a, int list, int text) {
        ListView l = a.findViewById(list);
        List<String> out = new ArrayList<>();
        // Rows are drawn without a recycled view, so each text is what the adapter produces now.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(text)).getText().toString());
        return out;
    }

    private static List<String> messageRows(Activity a) {
        return rows(a, R.id.main_messages_listview, R.id.fragment_messages_item_title);
    }

    /** The titles of the user's messages, in the server's order. */
    private List<String> serverTitles() {
        List<String> out = new ArrayList<>();
        for (StandInServer.Msg m : server.user(PHONE).messages) out.add(m.title);
        return out;
    }

    private static MenuItem menuItem(Activity a, int id) {
        return shadowOf(a).getOptionsMenu().findItem(id);
    }

    /** Taps a menu item, which must be shown. */
    private static void tap(Activity a, int id) throws InterruptedException {
        assertTrue(menuItem(a, id).isVisible());
        // The handler is called directly after the visibility check, so an item the screen hides
        // fails the test instead of being invoked.
        a.onOptionsItemSelected(menuItem(a, id));
        assertTrue(Harness.idle());
    }

    private static void assertDialog(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        // Only the start of the message is compared, so the tests fix the dialog's opening words
        // and not its full text.
        assertTrue(shadowOf(d).getMessage().toString().startsWith(message));
    }

    /** Job 3: the main screen lists the server's messages and groups. */
    @Test
    public void mainScreenShowsTheServersMessagesAndGroups() throws Exception {
        server.addGroup("harbour", "Harbour Watch");
        server.addGroup("northside", "Northside Volunteers");
        server.user(PHONE).groups.addAll(asList("harbour", "northside"));
        server.addMessage(PHONE, 1, "Road closed on Main Street", "Closed until 18:00.");
        server.addMessage(PHONE, 0, "Message from the duty officer", "");

        MainActivity a = open();
        assertFalse(registrationShown(a));
        // The list must match the server's titles in the server's order, and both messages must be
        // present.
        assertEquals(serverTitles(), messageRows(a));
        assertEquals(2, messageRows(a).size());
        assertEquals(asList("Harbour Watch", "Northside Volunteers"),
                rows(a, R.id.main_groups_listview, R.id.fragment_followings_item_friendly_name));
        // The server records the headers of the user's last request, which must carry the
        // registration token as a bearer token.
        assertEquals("Bearer " + token, server.user(PHONE).lastHeaders.get("Authorization"));
    }

    /** Job 11: log out forgets the token on the server and in the app and shows the registration choice. */
    @Test
    public void logOutForgetsTheToken() throws Exception {
        server.addMessage(PHONE, 1, "Road closed", "");
        MainActivity a = open();
        tap(a, R.id.action_log_out);
        // The token is checked on both sides: the server must have invalidated it, and the app's
        // stored copy must be gone.
        assertFalse(server.isTokenValid(token));
        assertNull(Settings.accessToken(context));
        assertTrue(registrationShown(a));
        assertTrue(messageRows(a).isEmpty());
        // The log out item is hidden once the user is logged out.
        assertFalse(menuItem(a, R.id.action_log_out).isVisible());
    }

    /** Job 19: Configure alerts opens ConfigurePermissionsActivity, whose Done returns to the main screen. */
    @Test
    public void configureAlertsAgain() throws Exception {
        MainActivity a = open();
        tap(a, R.id.action_configure_alerts);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfigurePermissionsActivity.class.getName(), i.getComponent().getClassName());
        ConfigurePermissionsActivity alerts = Robolectric.buildActivity(ConfigurePermissionsActivity.class, i).setup().get();
        shadowOf(alerts).clickMenuItem(R.id.action_done);
        assertTrue(alerts.isFinishing());
        i = shadowOf(alerts).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Exact equality means the restart carries new-task and clear-task and no other flags, so
        // the main screen starts in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    }

    /** Rule: 401 and 410 on the root reject the device: account and caches removed, registration choice shown. */
    @Test
    public void rootRejectionRemovesTheAccount() throws Exception {
        // Each status runs a full cycle: seed a message, open once to fill the caches, reject the
        // device, open again and check that everything was cleared, then register again so the
        // next status starts from a valid account.
        for (int status : new int[]{401, 410}) {
            server.addMessage(PHONE, 1, "Road closed", "");
            open();
            // The first open must have cached the root, or the check below that it was removed
            // would prove nothing.
            assertTrue(new RootTaskCache(context).Get() != null);
            server.rejectDevice(PHONE, status);
            MainActivity a = open();
            assertNull(Settings.accessToken(context));
            assertTrue(registrationShown(a));
            assertTrue(messageRows(a).isEmpty());
            assertNull(new RootTaskCache(context).Get());
            // The cached messages file must also be deleted, not just emptied from the list.
            assertFalse(LoadMessagesTask.isFilePresent(context, "messages.v3.json"));
            // Re-registering yields a new token, kept in the field for the next pass.
            token = Harness.register(context, server, PHONE);
        }
    }

    /** Rule: the cached root (menu) and the cached messages (list) show before the network answers. */
    @Test
    public void cachedRootAndMessagesShowFirst() throws Exception {
        server.addMessage(PHONE, 1, "Road closed", "");
        // This first open caches the root and the one message. The second message and the SOS
        // number added afterwards exist only on the live server.
        open();
        server.addMessage(PHONE, 1, "Pier flooded", "");
        server.setSosFeatures(PHONE, true, true, "999");
        MainActivity a;
        synchronized (server) { // the server answers nothing while the test holds it
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // While the server is held, only work that needs no network can finish. So the menu
            // title comes from the cached root, and the messages list is still empty.
            shadowOf(getMainLooper()).idle();
            assertEquals("Call 112", menuItem(a, R.id.action_call_sos).getTitle().toString());
            assertTrue(messageRows(a).isEmpty());
        }
        // Up to 500 polls of 20 ms, about 10 seconds, wait for the main looper to get a task,
        // which is the root's answer now that the server is free.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(20); // the root's answer
        synchronized (server) {
            shadowOf(getMainLooper()).idle();
            // The server is held again, so this row is the cached message, shown after the root
            // answered and before the messages request does.
            assertEquals(asList("Road closed"), messageRows(a));
        }
        assertTrue(Harness.idle());
        // Once all work has finished, the SOS title shows the number set on the server and the
        // list holds both messages.
        assertEquals("Call 999", menuItem(a, R.id.action_call_sos).getTitle().toString());
        assertEquals(serverTitles(), messageRows(a));
        assertEquals(2, messageRows(a).size());
    }

    /** Rule: a 200 body that does not parse is a failure, for the root and for the messages. */
    @Test
    public void unparsableBodiesAreFailures() throws Exception {
        // Binds a free loopback port (port 0) with the default backlog. Every path answers 200
        // with an HTML body, which is not the format the app parses.
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbled.createContext("/", ex -> {
            byte[] b = "<html>Down for maintenance</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        garbled.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("server_base_url_preference", "http://127.0.0.1:" + garbled.getAddress().getPort()).commit();
            MainActivity a = open();
            // Opening the screen makes the root request, whose parse failure raises this dialog.
            assertDialog("Cannot load messages", "Please ensure");
            // The messages load is run directly against the same server so that its own failure
            // dialog can be checked.
            new LoadMessagesTask(a, "/api/v2/messages").execute();
            assertTrue(Harness.idle());
            assertDialog("Cannot load messages", "Failed to load your messages");
            assertTrue(messageRows(a).isEmpty());
            // A body that fails to parse is not a rejection: unlike the 401 and 410 cases, the
            // token is kept.
            assertEquals(token, Settings.accessToken(context));
        } finally {
            // Stopped with no delay in the finally block, so the port is freed even when an
            // assertion fails.
            garbled.stop(0);
        }
    }
}
