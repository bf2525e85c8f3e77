/*
 * Exercises the message screens against a local server with one registered user: opening a message
 * from the list, acknowledging it, filling the response form, zooming a picture and playing a
 * voice message. Screens are opened either from the list's intent or from the message's details
 * URL. Each test checks what the screen shows and the flags the server records for the message. A
 * shared idle step waits for background requests and then advances the main looper by one second.
 * A touch helper builds multi-pointer MotionEvents for the gesture test.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatavik.callmy.v2.TouchImage.TouchImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static final String PHONE = "+4791234567";
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.start(context);
        server.addUser(PHONE, "kari@example.com");
        Harness.register(context, server, PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() throws InterruptedException {
        assertTrue(Harness.idle());
        // Runs after Harness.idle, so animations started from a response's callback also get to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // FAB animations
    }

    /** Opens a message screen the way a notification tap does, with the message's details URL. */
    private <T extends Activity> T openByUrl(Class<T> screen, StandInServer.Msg m) throws Exception {
        // The URL comes from the push payload the server builds for this message id.
        Intent intent = new Intent(context, screen).putExtra("messageDetailsUrl", server.pushDataFor(m.id).get("messageDetailsUrl"));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static boolean bold(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        // Compares against the DEFAULT_BOLD instance by identity, so an unread row must use
        // exactly that typeface; only the first row is checked.
        return ((TextView) row.findViewById(R.id.fragment_messages_item_title)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    /** Job 4: a list row opens its screen, the text shows, the server marks it read and the list reloads. */
    @Test
    public void openMessageFromList() throws Exception {
        StandInServer.Msg m = server.addMessage(PHONE, 1, "Road closed", "Main Street is closed until 18:00.");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ListView list = main.get().findViewById(R.id.main_messages_listview);
        assertEquals(1, list.getAdapter().getCount());
        // A new message is unread, and its row is drawn bold.
        assertTrue(bold(list));

        ListAdapter adapter = list.getAdapter();
        // The row object is kept so the test can later show that the reload replaced it.
        Object before = adapter.getItem(0);
        list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TextMessageContentActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the whole message as a parcelable, matched here by id.
        assertEquals(m.id, ((Message) open.getParcelableExtra("messageToOpen")).getId());

        // The main screen is paused so that the later resume triggers its reload.
        main.pause();
        TextMessageContentActivity screen = Robolectric.buildActivity(TextMessageContentActivity.class, open).setup().get();
        idle();
        assertEquals(m.text, ((TextView) screen.findViewById(R.id.text_message_content_textview)).getText().toString());
        // Opening the screen is enough to mark the message read on the server.
        assertTrue(server.message(m.id).read);

        screen.onBackPressed();
        main.resume();
        idle();
        // The same adapter now returns a different object for the row, so the list was reloaded
        // rather than edited in place, and the row is no longer bold.
        assertNotSame(before, adapter.getItem(0));
        assertFalse(bold(list));
    }

    /** Job 5: the FAB acknowledges the message on the server and the success dialog hides the FAB. */
    @Test
    public void acknowledgeMessage() throws Exception {
        StandInServer.Msg m = server.addMessage(PHONE, 2, "Roll call", "Confirm you read this.");
        // Set on the server's message object before the screen loads it, so the details answer
        // asks for an acknowledgement and the FAB shows.
        m.requireAcknowledgement = true;
        TextMessageContentActivity screen = openByUrl(TextMessageContentActivity.class, m);
        View fab = screen.findViewById(R.id.text_message_respond_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        idle();
        // The click sent the acknowledgement; the FAB hides only after OK is pressed on the
        // success dialog.
        assertTrue(server.message(m.id).acknowledged);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acknowledgment sent", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fab.getVisibility() != View.VISIBLE);
    }

    /** Job 6: the response form shows the asked fields, prefilled, with the location; an empty field is refused. */
    @Test
    public void respondToMessage() throws Exception {
        // The full name set here and the email given in setUp are what the form should prefill.
        server.user(PHONE).fullName = "Kari Nordmann";
        StandInServer.Msg m = server.addMessage(PHONE, 1, "Meeting", "Can you come at 19:00?");
        m.requireResponse = true;
        // Name, email and location are requested and a comment is not, so the comment field is
        // hidden and nothing is stored for it.
        m.responseRequireFullName = true;
        m.responseRequireEmailAddress = true;
        m.responseRequireLocation = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The granted permission and the enabled GPS provider let the screen read the simulated
        // fix, which is stamped with the current time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        TextMessageContentActivity screen = openByUrl(TextMessageContentActivity.class, m);
        screen.findViewById(R.id.text_message_respond_fab).performClick();
        // The form is started for a result, so the message screen can hide its FAB when the result
        // comes back.
        Intent form = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ResponseActivity.class.getName(), form.getComponent().getClassName());
        ResponseActivity response = Robolectric.buildActivity(ResponseActivity.class, form).setup().get();
        idle();
        EditText name = response.findViewById(R.id.response_full_name_text_edit);
        EditText email = response.findViewById(R.id.response_email_address_text_edit);
        assertEquals("Kari Nordmann", name.getText().toString());
        assertEquals("kari@example.com", email.getText().toString());
        assertEquals(View.GONE, response.findViewById(R.id.response_comment_text_edit).getVisibility());
        // The location is shown as latitude and longitude joined by a comma, and the same string
        // is stored on the server.
        assertEquals("59.91,10.75", ((TextView) response.findViewById(R.id.response_location_textview)).getText().toString());

        email.setText("");
        shadowOf(response).clickMenuItem(R.id.action_save);
        idle();
        assertNotNull(email.getError());
        // A cleared required field gets an error, and no response reaches the server.
        assertFalse(server.message(m.id).responded);

        email.setText("kari.n@example.com");
        shadowOf(response).clickMenuItem(R.id.action_save);
        idle();
        StandInServer.Msg stored = server.message(m.id);
        assertTrue(stored.responded);
        assertEquals("Kari Nordmann", stored.fullName);
        assertEquals("kari.n@example.com", stored.emailAddress);
        assertEquals("59.91,10.75", stored.location);
        assertNull(stored.comment);
        // A successful send finishes the form with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(response).getResultCode());

        // Robolectric does not deliver the result on its own, so the form's result is passed back
        // to the message screen by hand.
        shadowOf(screen).receiveResult(form, Activity.RESULT_OK, null);
        idle();
        assertTrue(screen.findViewById(R.id.text_message_respond_fab).getVisibility() != View.VISIBLE);
    }

    /** Job 24: the picture from the server shows; double tap and pinch zoom it, never beyond setMaxZoom. */
    @Test
    public void zoomPicture() throws Exception {
        StandInServer.Msg m = server.addMessage(PHONE, 6, "Water level", "");
        LargePictureMessageContentActivity screen = openByUrl(LargePictureMessageContentActivity.class, m);
        ViewGroup frame = screen.findViewById(R.id.content);
        TouchImageView image = (TouchImageView) frame.getChildAt(0);
        // The image is the first child of the content frame, and its bitmap width must match the
        // picture the server serves.
        assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(server.message(m.id).read);
        assertEquals(1f, image.getCurrentZoom(), 0.001f);

        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100, 100));
        // Two taps at the same point, 150 ms apart and each 50 ms long, make a double tap.
        image.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100));
        float doubleTapped = image.getCurrentZoom();
        // The double tap must zoom in without passing the 4x limit.
        assertTrue(doubleTapped > 1f && doubleTapped <= 4f);

        // A one-second gap keeps the pinch from counting as another tap.
        t += 1000;
        image.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 300));
        // ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits adds a second
        // finger at (300, 300), 200 pixels from the first.
        image.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 300, 300));
        float span = 200;
        // Four moves double the span each time, to 400, 800, 1600 and 3200 pixels, centred on x =
        // 200. That is a 16-fold stretch, far more than the limit allows, so the zoom must clamp
        // at 4.
        for (int i = 1; i <= 4; i++) {
            span *= 2;
            image.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 200 - span / 2, 300, 200 + span / 2, 300));
        }
        assertEquals(4f, image.getCurrentZoom(), 0.001f);
    }

    /** Job 4: a voice message is prepared to play, also after an early tap on up, and its player is released with its screen; a message with no read flag yet still goes into an intent. */
    @Test
    public void voiceMessagePlayerIsReleased() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
            players.add(player);
        });
        // The shadow player prepares only sources it has media info for, so the file the screen
        // plays from is registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getCacheDir() + "/musicfile.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        StandInServer.Msg m = server.addMessage(PHONE, 0, "Voice", "");
        Intent intent = new Intent(context, VoiceMessageContentActivity.class).putExtra("messageDetailsUrl", server.pushDataFor(m.id).get("messageDetailsUrl"));
        ActivityController<VoiceMessageContentActivity> screen = Robolectric.buildActivity(VoiceMessageContentActivity.class, intent).setup();
        shadowOf(screen.get()).clickMenuItem(android.R.id.home); // tapped while the message still loads
        idle();
        // Despite the early up tap, the first player created reached PREPARED once the message had
        // loaded.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(0)).getState());
        screen.pause().stop().destroy();
        // Destroying the screen must release its player, which moves it to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        Parcel parcel = Parcel.obtain();
        // A message built with the no-argument constructor is written to the parcel, rewound to
        // position 0 and read back through CREATOR.
        new Message().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertFalse(Message.CREATOR.createFromParcel(parcel).getIsRead());
    }

    private static MotionEvent touch(long down, long time, int action, float... xy) {
        // Each pointer takes an x and a y value, so n is half the argument count and pointer ids
        // run from 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments set no meta or button state, a precision of 1 on both axes, and
        // zero device id, edge flags, source and flags.
        return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
