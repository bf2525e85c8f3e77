/*
 * Robolectric tests for incoming push messages. Each test gets a fresh StandInServer from Harness,
 * and setUp adds and registers one phone number. The tests feed push data the server builds into
 * the app's messaging service in the same way the messaging library would deliver it. Assertions
 * then read the shadow NotificationManager, the intents held by notifications, started activities,
 * audio and interruption-filter state, and the server's own records. The path runs through three
 * helpers: push wraps a data map in a RECEIVE intent with a fresh message id, deliver resolves and
 * builds the service that handles it, and tapIntent reads back what a notification would launch.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String PHONE = "+4791234567";
    /**
     * The running application is cast to App so the last test can call its onCreate again; the
     * notification manager below is fetched from it once for each test instance.
     */
    private final App context = (App) RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set in every setUp and stopped in tearDown, so no test sees another test's users, messages
     * or headers.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.start(context);
        // Every test in the class uses this one number, both for server records and for the
        // notifications it looks up.
        server.addUser(PHONE, "kari@example.com");
        Harness.register(context, server, PHONE);
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails partway, so the server is always stopped before the
        // next test starts.
        server.stop();
    }

    /** Delivers as the messaging library does: to the one service resolved for MESSAGING_EVENT. */
    private void deliver(Intent intent) throws Exception {
        // Finds the service by the MESSAGING_EVENT action within this package, so the test uses
        // whichever service the manifest declares instead of naming a class. resolveService
        // returns null if none is declared, and the next line would then throw.
        ResolveInfo info = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        // A new service instance is built for each delivery, and create() runs its onCreate before
        // handleIntent is called directly with the push intent.
        Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class))
                .create().get().handleIntent(intent);
    }

    /** A push, with a message id of its own, since the library drops a repeated one. */
    private void push(Map<String, String> data) throws Exception {
        // The random UUID gives every call a distinct message id, so pushing the same map twice,
        // as several tests do, counts as two separate pushes.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", UUID.randomUUID().toString());
        // Each data entry becomes a string extra, which is the form in which the payload reaches
        // the service.
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        deliver(intent);
    }

    private static Intent tapIntent(Notification n) {
        // getSavedIntent returns the intent stored inside the PendingIntent, so tests can check
        // its target class and extras without sending it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Job 16 (and job 4 from a notification): each push shows a notification whose tap opens and reads its message. */
    @Test
    public void pushShowsNotificationThatOpensMessage() throws Exception {
        // This message is already marked read on the server when m is pushed, and the number
        // asserted on m's notification below is 1.
        server.addMessage(PHONE, 1, "Old", "Already read").read = true;
        StandInServer.Msg m = server.addMessage(PHONE, 2, "Road closed", "Main Street is closed until 18:00.");
        push(server.pushDataFor(m.id));
        // A second message is pushed after m. Because notifications are keyed by message id, m's
        // notification keeps its own title and this one gets its own entry.
        Map<String, String> later = server.pushDataFor(server.addMessage(PHONE, 2, "Pier flooded", "Use the east gate.").id);
        push(later);

        // For this type, the notification id equals the message id.
        Notification n = shadowOf(nm).getNotification(m.id);
        assertEquals(NotificationService.CHANNEL_ID, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals("Road closed", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, n.number);
        // The later push's details URL reaches its own tap intent unchanged, so each notification
        // opens its own message rather than the most recent one.
        assertEquals(later.get("messageDetailsUrl"),
                tapIntent(shadowOf(nm).getNotification(Integer.parseInt(later.get("messageId")))).getStringExtra("messageDetailsUrl"));

        // Sending the pending intent records the started activity. The test then builds that
        // activity from the same intent so that it runs its load.
        n.contentIntent.send();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(TextMessageContentActivity.class.getName(), open.getComponent().getClassName());
        TextMessageContentActivity screen = Robolectric.buildActivity(TextMessageContentActivity.class, open).setup().get();
        assertTrue(Harness.idle());
        // The screen shows the message's text, and opening it has marked the message read on the
        // server.
        assertEquals(m.text, ((TextView) screen.findViewById(R.id.text_message_content_textview)).getText().toString());
        assertTrue(server.message(m.id).read);
    }

    /** Rule: types 0,1,2,3,6 open their screens with messageDetailsUrl; 4 is an alert with id 0; others show nothing. */
    @Test
    public void routesEachType() throws Exception {
        // screens[i] is the screen expected for types[i], so both arrays must keep the same length
        // and order.
        Class<?>[] screens = {VoiceMessageContentActivity.class, TextMessageContentActivity.class,
                TextMessageContentActivity.class, SOSMessageActivity.class, LargePictureMessageContentActivity.class};
        int[] types = {0, 1, 2, 3, 6};
        for (int i = 0; i < types.length; i++) {
            StandInServer.Msg m = server.addMessage(PHONE, types[i], "Type " + types[i], "Body");
            Map<String, String> data = server.pushDataFor(m.id);
            push(data);
            Intent tap = tapIntent(shadowOf(nm).getNotification(m.id));
            assertEquals(screens[i].getName(), tap.getComponent().getClassName());
            assertEquals(data.get("messageDetailsUrl"), tap.getStringExtra("messageDetailsUrl"));
        }

        // Type 4 is posted under notification id 0 rather than its message id, and its tap goes to
        // MainActivity.
        Map<String, String> alert = server.pushDataFor(server.addMessage(PHONE, 4, "Storm warning", "Stay inside").id);
        push(alert);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Storm warning", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tapIntent(n).getComponent().getClassName());

        // The alert's map is reused with only messageType changed to 9. An unchanged notification
        // count shows that an unknown type posts nothing.
        int shown = shadowOf(nm).size();
        alert.put("messageType", "9");
        push(alert);
        assertEquals(shown, shadowOf(nm).size());
    }

    /** Rule: overrideSilent null/"false" use the standard channel; "true" the critical one, raising volumes when allowed, until one reset 15 s after the last. */
    @Test
    public void overrideSilentPicksChannel() throws Exception {
        StandInServer.Msg m = server.addMessage(PHONE, 1, "Notice", "Body");
        Map<String, String> data = server.pushDataFor(m.id);
        // Removing the key tests the null case. The same message id is pushed each time, which
        // replaces the notification, so its channel always reflects the latest push.
        data.remove("overrideSilent");
        push(data);
        assertEquals(NotificationService.CHANNEL_ID, shadowOf(nm).getNotification(m.id).getChannelId());
        data.put("overrideSilent", "false");
        push(data);
        assertEquals(NotificationService.CHANNEL_ID, shadowOf(nm).getNotification(m.id).getChannelId());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Alarm volume 1 and the priority filter are the levels from before the override. Policy
        // access is granted first because Android refuses setInterruptionFilter without it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        data.put("overrideSilent", "true");
        push(data);
        assertEquals(NotificationService.CRITICAL_ALERTS_CHANNEL_ID, shadowOf(nm).getNotification(m.id).getChannelId());
        // With the override, the alarm stream is raised to its maximum and the filter is opened to
        // ALL.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

        // A second one within the 15 s leaves the reset to the levels from before the first.
        push(data);
        // Real time is used: sleeping 16 s passes the 15 s after the second push, so the reset has
        // run by the next assertion, and the test takes at least that long.
        Thread.sleep(16_000);
        // The restored levels are volume 1 and PRIORITY from before the first push, not the
        // maximum the first push had set when the second arrived.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    }

    /** Job 16: a "refresh" push makes a running MainActivity reload its list from the server. */
    @Test
    public void refreshPushReloadsMainActivity() throws Exception {
        server.addMessage(PHONE, 1, "First", "One");
        // The activity is kept running so that the refresh push has a live screen to reload.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Harness.idle());
        ListView list = main.findViewById(R.id.main_messages_listview);
        // The list holds one message before the push and should hold two after it.
        assertEquals(1, list.getAdapter().getCount());

        Map<String, String> data = server.pushDataFor(server.addMessage(PHONE, 1, "Second", "Two").id);
        data.put("command", "refresh");
        push(data);
        assertTrue(Harness.idle());
        assertEquals(2, list.getAdapter().getCount());
        // The newest message is first in the reloaded list.
        assertEquals("Second", ((Message) list.getAdapter().getItem(0)).getTitle());

        // A bare refresh command, with no message type, reloads too.
        server.addMessage(PHONE, 1, "Third", "Three");
        // Map.of gives an immutable map, which works here because push only reads its argument.
        push(Map.of("command", "refresh"));
        assertTrue(Harness.idle());
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Job 17: a new push token is stored and sent as X-PushToken with the next request. */
    @Test
    public void newPushTokenReachesServer() throws Exception {
        // The NEW_TOKEN intent goes through the same resolved service as message pushes.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-42"));
        // Starting MainActivity makes a request to the server, and that request is where the
        // header is looked for.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Harness.idle());
        assertEquals("push-token-42", server.lastHeader(PHONE, "X-PushToken"));
    }

    /** Job 22: App.onCreate creates the three channels and copies the alert sound. */
    @Test
    public void appStartCreatesChannelsAndCopiesSound() throws Exception {
        // The channels already exist because Robolectric runs the application's onCreate before
        // each test.
        assertEquals(3, nm.getNotificationChannels().size());
        // The critical channel may bypass Do Not Disturb, the standard channel has a sound, and
        // the SOS channel has none.
        assertTrue(nm.getNotificationChannel(NotificationService.CRITICAL_ALERTS_CHANNEL_ID).canBypassDnd());
        assertNotNull(nm.getNotificationChannel(NotificationService.CHANNEL_ID).getSound());
        assertNull(nm.getNotificationChannel(NotificationService.SOS_CHANNEL_ID).getSound());

        // The host starts with no external storage, so the copy is checked on a second start with one.
        ShadowEnvironment.addExternalDir("sdcard");
        // onCreate is called a second time by hand, now that an external directory exists.
        context.onCreate();
        // The expected copy is callmy.ogg in the notifications folder under the first external
        // media directory.
        File sound = new File(new File(context.getExternalMediaDirs()[0], Environment.DIRECTORY_NOTIFICATIONS), "callmy.ogg");
        byte[] raw;
        try (InputStream in = context.getResources().openRawResource(R.raw.callmy)) {
            raw = in.readAllBytes();
        }
        // Polls up to 100 times at 50 ms, about 5 s in all, until the file is at least as long as
        // the raw resource, then compares the bytes in full.
        for (int i = 0; i < 100 && sound.length() < raw.length; i++) Thread.sleep(50);
        assertArrayEquals(raw, Files.readAllBytes(sound.toPath()));
    }
}
