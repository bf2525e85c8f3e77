/*
 * Drives the group screens through Robolectric against a local server seeded with one registered
 * user and three groups, each with an id and a friendly name. Helpers open the main screen, read
 * the friendly names the groups list draws, tap a row and catch the dialog it raises, and join a
 * group through the menu and the join screen. Each test checks both the server's membership set
 * and the rows the list shows once the background requests have been idled.
 */
package com.quatavik.callmy.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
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

import standin.Harness;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private static final String PHONE = "+4791234567";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created and seeded in setUp and stopped in tearDown, so every test starts from the same
     * users, groups and empty memberships.
     */
    private StandInServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // The user is added with no email, then the device is registered so the screens start with
        // a valid token.
        server = Harness.start(context);
        server.addUser(PHONE, null);
        server.addGroup("harbour", "Harbour Watch");
        server.addGroup("northside", "Northside Volunteers");
        server.addGroup("southside", "Southside Crew");
        Harness.register(context, server, PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The groups load in the background, so callers read rows only after Harness.idle has
        // reported that the work finished.
        assertTrue(Harness.idle());
        return main.get();
    }

    /** The friendly names the groups list shows, row by row. */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.main_groups_listview);
        List<String> names = new ArrayList<>();
        // Each row is built by the adapter with no recycled view, so the text is what the adapter
        // would draw now.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.fragment_followings_item_friendly_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    private static AlertDialog clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.main_groups_listview);
        // The position doubles as the row id; the click should raise the leave prompt, which is
        // then fetched as the latest dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private JoinGroupActivity join(String name) throws Exception {
        // Robolectric records the intent that the join item starts but does not launch it, so the
        // next lines build the join screen from that intent by hand.
        shadowOf(main.get()).clickMenuItem(R.id.action_join_group);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(JoinGroupActivity.class.getName(), next.getComponent().getClassName());
        JoinGroupActivity activity = Robolectric.buildActivity(JoinGroupActivity.class, next).setup().get();
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        // The name typed before saving is the group id the server knows, not the friendly name the
        // list shows later.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(Harness.idle());
        return activity;
    }

    /** Job 7: join a group from the menu; OK on the success dialog returns RESULT_OK and the list reloads with it. */
    @Test
    public void joinGroup() throws Exception {
        startMain();
        // No memberships are seeded, so the list starts empty.
        assertEquals(Arrays.asList(), rows(main.get()));

        JoinGroupActivity activity = join("harbour");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Group Added", shadowOf(dialog).getTitle().toString());
        // The success message puts a newline before the group's friendly name.
        assertEquals("You are now a member of \nHarbour Watch", shadowOf(dialog).getMessage().toString());
        // The membership is already on the server before OK is pressed; OK only closes the screen
        // with its result.
        assertEquals(Arrays.asList("harbour"), new ArrayList<>(server.user(PHONE).groups));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.idle());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The list reloads on resume, so the new row is checked only after a pause and a resume.
        main.pause().resume();
        assertTrue(Harness.idle());
        assertEquals(Arrays.asList("Harbour Watch"), rows(main.get()));
    }

    /** Job 7 errors: an empty name is refused without a request; an unknown group (404) gets "Group ID not found". */
    @Test
    public void joinGroupErrors() throws Exception {
        startMain();
        JoinGroupActivity activity = join("");
        EditText name = activity.findViewById(R.id.name);
        assertEquals(activity.getString(R.string.error_field_invalid_name), name.getError().toString());
        // No dialog at all means the empty name was refused before any request could answer.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // This id was never added to the server, so the server answers 404.
        name.setText("nowhere");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(Harness.idle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Group ID not found", shadowOf(dialog).getTitle().toString());
        // After the failure the field is enabled again so the id can be corrected, and the screen
        // stays open.
        assertTrue(name.isEnabled());
        assertFalse(activity.isFinishing());
        assertTrue(server.user(PHONE).groups.isEmpty());
    }

    /** Job 8: the groups list comes from the server; leaving one removes it there and from the list, and the list reloads. */
    @Test
    public void listAndLeaveGroup() throws Exception {
        // Memberships are seeded before the screen opens so the first load already shows them, in
        // the order they were added.
        server.user(PHONE).groups.addAll(Arrays.asList("harbour", "northside"));
        startMain();
        assertEquals(Arrays.asList("Harbour Watch", "Northside Volunteers"), rows(main.get()));

        AlertDialog dialog = clickRow(main.get(), 0);
        assertEquals("Do you want to leave Harbour Watch?", shadowOf(dialog).getMessage().toString());
        server.user(PHONE).groups.add("southside"); // joined elsewhere: shows once onLeftGroup reloads
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.idle());
        assertEquals(Arrays.asList("northside", "southside"), new ArrayList<>(server.user(PHONE).groups));
        // The southside row was never in the list before, which shows the list is reloaded from
        // the server after the leave rather than just losing the tapped row.
        assertEquals(Arrays.asList("Northside Volunteers", "Southside Crew"), rows(main.get()));
    }

    /** Job 8 error: a leave the server refuses keeps the row and tells the user. */
    @Test
    public void leaveGroupFailureKeepsRow() throws Exception {
        server.user(PHONE).groups.add("harbour");
        startMain();
        AlertDialog dialog = clickRow(main.get(), 0);
        server.user(PHONE).groups.clear(); // the server no longer knows the membership: 404
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Harness.idle());
        assertEquals("Unable to leave mGroup", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Checked after idling, so any reload or removal triggered by the failed leave has already
        // run.
        assertEquals(Arrays.asList("Harbour Watch"), rows(main.get()));
    }
}
