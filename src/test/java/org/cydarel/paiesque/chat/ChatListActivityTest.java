/*
 * Drives the chat list screen under Robolectric against the local sharing server. It checks that a
 * group card shows the latest message with its unread count and that pull to refresh fetches newer
 * ones. It tests the Join dialog with a typed name and with a scanned join code, and checks that
 * it refuses a group already joined, a join with no server, and a code that is not a join code.
 * Views are found by their visible text through the SharingSetup helpers. After each tap, settle
 * lets background work and the main looper run before anything is asserted. The last test opens
 * the list with sharing switched off.
 */
package org.cydarel.paiesque.chat;

import static org.cydarel.paiesque.chat.SharingSetup.dialog;
import static org.cydarel.paiesque.chat.SharingSetup.settle;
import static org.cydarel.paiesque.chat.SharingSetup.tapTarget;
import static org.cydarel.paiesque.chat.SharingSetup.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.health.GroupScanner;
import app.health.GroupStore;
import app.health.PrefsProvider;
import app.health.ServerConfig;

import org.cydarel.paiesque.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatListActivityTest {
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.start();
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    private ChatListActivity open() throws InterruptedException {
        // setup() runs the activity through create, start and resume. The settle then gives the
        // first sync time to load messages.
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        settle(2000);
        return list;
    }

    private static AlertDialog shownDialog() {
        // The Join dialog is an AppCompat AlertDialog, so its buttons can be fetched by constant.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void groupCardShowsTheLastMessageAndPullToRefreshFetchesNewOnes() throws Exception {
        setup.join("runners");
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("first"));
        ChatListActivity list = open();
        View screen = list.getWindow().getDecorView();
        // texts puts each non-empty TextView on its own line, so "runners\n" matches a whole line
        // and not a prefix of another name.
        assertTrue(texts(screen), texts(screen).contains("runners\n"));
        // The preview line is followed by the unread count in its own view, with the spaces the
        // badge text holds around the number.
        assertTrue(texts(screen), texts(screen).contains("Bob: first\n 1 \n"));

        // Bob rewrites his file with two messages; payload dates "second" later than "first", so
        // it becomes the preview.
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("first", "second"));
        SwipeRefreshLayout refresh = list.findViewById(R.id.chat_list_refresh);
        // This turns the spinner on as a swipe would, so the test can see the screen turn it off
        // again after the fetch.
        refresh.setRefreshing(true);
        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // and onRefresh is called as the gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle(3000);
        // Both messages are unread now, so the badge reads 2.
        assertTrue(texts(screen), texts(screen).contains("Bob: second\n 2 \n"));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void joinsAGroupByNameAndByAScannedJoinCode() throws Exception {
        ChatListActivity list = open();
        tapTarget(list.getWindow().getDecorView(), "Join a group").performClick();
        // The dialog's first EditText is the group name field.
        SharingSetup.first(dialog(), EditText.class).setText("runners");
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2000);
        assertEquals("Joined runners", ShadowToast.getTextOfLatestToast());
        // Joining publishes Ann's profile, so the group scan lists her fingerprint among the
        // members.
        assertTrue(GroupScanner.scan(setup.context, GroupStore.findGroup(setup.context, "runners")).members
                .containsKey(SharingSetup.annKeys("runners").fingerprint));

        // A friend's code names the server; this phone has it switched off.
        ArrayList<ServerConfig> off = new ArrayList<>();
        // The phone's only server is the code's server, but switched off.
        off.add(new ServerConfig(setup.server.baseUrl(), null, false));
        PrefsProvider.saveServers(setup.context, off);
        tapTarget(list.getWindow().getDecorView(), "Join a group").performClick();
        shownDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(500);
        // The neutral button launches the scanner for a result; its intent is needed to deliver
        // the answer back.
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        // The scan result is the server URL with a join fragment; "trail%20crew" is
        // percent-encoded and should reach the dialog as "trail crew".
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", setup.server.baseUrl() + "#join=trail%20crew"));
        settle(500);
        EditText name = SharingSetup.first(dialog(), EditText.class);
        assertEquals("trail crew", name.getText().toString());
        // A name taken from a code is locked against editing.
        assertFalse(name.isEnabled());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2000);
        assertNotNull(GroupStore.findGroup(setup.context, "trail crew"));
        // Joining by code switched the listed server on instead of adding a second entry for the
        // same URL.
        assertTrue(PrefsProvider.loadServers(setup.context).get(0).enabled);
        assertEquals(1, PrefsProvider.loadServers(setup.context).size());
    }

    @Test
    public void joinIsRefusedTwiceForOneGroupWithoutAServerOrForAForeignCode() throws Exception {
        setup.join("runners");
        ChatListActivity list = open();
        tapTarget(list.getWindow().getDecorView(), "Join a group").performClick();
        // The spaces around the name are expected to be trimmed, so it matches the group already
        // joined.
        SharingSetup.first(dialog(), EditText.class).setText(" runners ");
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertEquals("You are already in this group", ShadowToast.getTextOfLatestToast());

        // An empty server list leaves nothing to join on.
        PrefsProvider.saveServers(setup.context, new ArrayList<ServerConfig>());
        tapTarget(list.getWindow().getDecorView(), "Join a group").performClick();
        SharingSetup.first(dialog(), EditText.class).setText("walkers");
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertEquals("Switch on a server in Sharing settings first", ShadowToast.getTextOfLatestToast());
        // A refused join stores no group.
        assertEquals(null, GroupStore.findGroup(setup.context, "walkers"));

        tapTarget(list.getWindow().getDecorView(), "Join a group").performClick();
        shownDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(500);
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        // A URL with no join fragment.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.org/menu"));
        settle(500);
        assertEquals("This is not a join code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withSharingOffTheListSaysSoAndNothingIsFetched() throws Exception {
        setup.join("runners");
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("unseen"));
        setup.settings().setSharingEnabled(false);
        // Sharing is off before the screen opens, so the screen never fetches Bob's message.
        View screen = open().getWindow().getDecorView();
        assertTrue(texts(screen), texts(screen).startsWith("Sharing is off\nTurn it on to chat with your groups."));
        // The group still shows, but empty, because Bob's message was never fetched.
        assertTrue(texts(screen), texts(screen).contains("runners\nNo messages yet\n"));
    }
}
