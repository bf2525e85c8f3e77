/*
 * Robolectric tests for signing up by phone number or email address. Each screen is started from
 * an intent, one field is filled and the Save menu item tapped. The test then checks the next
 * started activity, the latest dialog, the field error, the stored token and the StandInServer's
 * records. setUp adds one user with both a number and an address but does not register it. The
 * helpers start, next, save and assertDialog chain the flow from one screen to the next, and start
 * and save both assert that Harness.idle() returns true before returning.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * PHONE is the international form of the national number typed in the first test, and the
     * confirm screen is expected to receive PHONE.
     */
    private static final String PHONE = "+447700900123", EMAIL = "ann@example.com";
    /**
     * View ids of the number, email address and code fields; save fills these.
     */
    private static final int NUMBER = R.id.activity_register_phone_number_text_edit,
            ADDRESS = R.id.activity_register_email_address_text_edit, CODE = R.id.activity_register_code_text_edit;

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Fetched in setUp so that each test uses the application of its own run.
        context = RuntimeEnvironment.getApplication();
        server = Harness.start(context);
        server.addUser(PHONE, EMAIL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() carries the activity through create, start and resume before the idle check, so
     * callers get a screen that has finished loading.
     */
    private static <T extends Activity> T start(Class<T> c, Intent intent) throws InterruptedException {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        assertTrue(Harness.idle());
        return a;
    }

    /** The activity started next by a, which must be of class c. */
    private static Intent next(Activity a, Class<?> c) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // read only once; a null result would throw on the next line.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Types text into a field and taps Save. */
    private static void save(Activity a, int field, String text) throws InterruptedException {
        ((EditText) a.findViewById(field)).setText(text);
        // Save is a menu item rather than a button, so it is clicked through the activity's
        // shadow.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(Harness.idle());
    }

    private static void assertDialog(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        // Only part of the message is matched, and the full message is passed as the failure text.
        assertTrue(shadowOf(d).getMessage().toString(), shadowOf(d).getMessage().toString().contains(message));
    }

    /** Job 1: number, code, token stored, critical alerts configured, back to the main screen. */
    @Test
    public void registerWithMobileNumber() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // Before registration, the main screen shows its register layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_register_layout).getVisibility());
        main.findViewById(R.id.main_register_number_button).performClick();
        RegisterNumberActivity number = start(RegisterNumberActivity.class, next(main, RegisterNumberActivity.class));
        // Typed in national form with a space; the intent to the confirm screen must carry it as
        // PHONE.
        save(number, NUMBER, "07700 900123");
        Intent confirm = next(number, RegisterNumberConfirmCodeActivity.class);
        assertEquals(PHONE, confirm.getStringExtra("number"));

        RegisterNumberConfirmCodeActivity code = start(RegisterNumberConfirmCodeActivity.class, confirm);
        // The code is read back from the server, which records the last code it sent for the
        // number.
        save(code, CODE, server.lastCodeFor(PHONE));
        // The token is read right after the code is accepted, before the critical alerts screen is
        // shown.
        String token = Settings.accessToken(context);
        assertTrue(server.isTokenValid(token));

        ConfigureCriticalAlertsActivity alerts = start(ConfigureCriticalAlertsActivity.class, next(code, ConfigureCriticalAlertsActivity.class));
        shadowOf(alerts).clickMenuItem(R.id.action_done);
        // Done finishes the alerts screen and starts MainActivity, which is read next.
        assertTrue(alerts.isFinishing());
        MainActivity home = start(MainActivity.class, next(alerts, MainActivity.class));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_content_layout).getVisibility());
        // The home screen's request sends the stored token as a bearer token.
        assertEquals("Bearer " + token, server.user(PHONE).lastHeaders.get("Authorization"));
    }

    /** Job 2: email address, code, token stored, critical alerts screen. */
    @Test
    public void registerWithEmailAddress() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.main_register_email_address_button).performClick();
        RegisterEmailAddressActivity email = start(RegisterEmailAddressActivity.class, next(main, RegisterEmailAddressActivity.class));
        save(email, ADDRESS, EMAIL);

        RegisterEmailAddressConfirmCodeActivity code = start(RegisterEmailAddressConfirmCodeActivity.class,
                next(email, RegisterEmailAddressConfirmCodeActivity.class));
        // Here lastCodeFor is keyed by the address, where the number test keyed it by phone
        // number.
        save(code, CODE, server.lastCodeFor(EMAIL));
        assertTrue(server.isTokenValid(Settings.accessToken(context)));
        next(code, ConfigureCriticalAlertsActivity.class);
    }

    /** Rule: an unreadable number, unknown, locked, blocked, wrong code (locking after three) and no server each give their dialog or field error and no token. */
    @Test
    public void numberStatusesGiveDialogsAndNoToken() throws Exception {
        RegisterNumberActivity number = start(RegisterNumberActivity.class, null);
        // Unreadable input is refused on the field itself, with no dialog shown.
        save(number, NUMBER, "call me maybe");
        assertNotNull(((EditText) number.findViewById(NUMBER)).getError());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A well-formed number that the server has no user for.
        save(number, NUMBER, "+447700900999");
        assertDialog("Failed to register", "doesn't appear");
        // Flags are set directly on the server's user record and cleared before the next case, so
        // each case sees only one status.
        server.user(PHONE).locked = true;
        save(number, NUMBER, PHONE);
        assertDialog("Number is locked", "locked");
        server.user(PHONE).locked = false;
        server.block(PHONE);
        save(number, NUMBER, PHONE);
        assertDialog("Number is blocked", "blocked");
        // None of the refused attempts started the confirm screen.
        assertNull(shadowOf(number).getNextStartedActivity());

        server.user(PHONE).blocked = false;
        save(number, NUMBER, PHONE);
        RegisterNumberConfirmCodeActivity code = start(RegisterNumberConfirmCodeActivity.class, next(number, RegisterNumberConfirmCodeActivity.class));
        // Wrong codes below MAX_WRONG_CODES each give the incorrect-code dialog. If the limit is
        // 3, the loop runs twice and the third wrong code below locks the number.
        for (int i = 1; i < StandInServer.MAX_WRONG_CODES; i++) {
            save(code, CODE, "wrong");
            assertDialog("Incorrect verification code", "incorrect");
        }
        save(code, CODE, "wrong");
        assertDialog("Number is locked", "locked");
        // With the server stopped, even a code gives the connection-failure dialog.
        server.stop();
        save(code, CODE, "123456");
        assertDialog("Failed to register", "internet connection");
        assertNull(shadowOf(code).getNextStartedActivity());
        // No path in this test stored a token.
        assertNull(Settings.accessToken(context));
    }

    /** Rule: the same statuses through the email address screens. */
    @Test
    public void emailStatusesGiveDialogsAndNoToken() throws Exception {
        RegisterEmailAddressActivity email = start(RegisterEmailAddressActivity.class, null);
        // An unknown address. Its message differs from the number case, while the locked and
        // blocked titles below still say Number.
        save(email, ADDRESS, "nobody@example.com");
        assertDialog("Failed to register", "email address doesn't appear");
        // server.user is keyed by the address here.
        server.user(EMAIL).locked = true;
        save(email, ADDRESS, EMAIL);
        assertDialog("Number is locked", "locked");
        server.user(EMAIL).locked = false;
        server.block(EMAIL);
        save(email, ADDRESS, EMAIL);
        assertDialog("Number is blocked", "blocked");
        assertNull(shadowOf(email).getNextStartedActivity());

        server.user(EMAIL).blocked = false;
        save(email, ADDRESS, EMAIL);
        RegisterEmailAddressConfirmCodeActivity code = start(RegisterEmailAddressConfirmCodeActivity.class,
                next(email, RegisterEmailAddressConfirmCodeActivity.class));
        // Same count as in the number test: one fewer incorrect-code dialog than MAX_WRONG_CODES,
        // then a lock.
        for (int i = 1; i < StandInServer.MAX_WRONG_CODES; i++) {
            save(code, CODE, "wrong");
            assertDialog("Incorrect verification code", "incorrect");
        }
        save(code, CODE, "wrong");
        assertDialog("Number is locked", "locked");
        server.stop();
        save(code, CODE, "123456");
        assertDialog("Failed to register", "internet connection");
        assertNull(shadowOf(code).getNextStartedActivity());
        assertNull(Settings.accessToken(context));
    }

    /** Rule: an empty number, email address or code is refused on the field, and nothing is sent. */
    @Test
    public void emptyFieldsAreRefused() throws Exception {
        // Each row pairs a screen class with its field id; the two code screens share CODE.
        Object[][] screens = {{RegisterNumberActivity.class, NUMBER}, {RegisterEmailAddressActivity.class, ADDRESS},
                {RegisterNumberConfirmCodeActivity.class, CODE}, {RegisterEmailAddressConfirmCodeActivity.class, CODE}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity a = start((Class<Activity>) s[0], new Intent().putExtra("number", PHONE).putExtra("emailAddress", EMAIL));
            save(a, (Integer) s[1], "");
            assertNotNull(s[0].toString(), ((EditText) a.findViewById((Integer) s[1])).getError());
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // Across all four screens no dialog appeared, no code was sent for PHONE, and the user's
        // request headers stayed empty.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.lastCodeFor(PHONE));
        assertTrue(server.user(PHONE).lastHeaders.isEmpty());
    }
}
