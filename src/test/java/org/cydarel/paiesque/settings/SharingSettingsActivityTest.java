/*
 * Robolectric tests for SharingSettingsActivity, driven through visible text. Views and dialog
 * controls are found by their text or field label through the Views helper, and each wait polls
 * until the expected text, dialog or stored value appears. Two tests run a local SharingServer
 * with key k1 so the editor's Test button makes a real request, and stopServer shuts it down after
 * each test. Results are read through the settings store, HealthSharingHelper and PrefsProvider,
 * which also seeds the server list for the several-servers case.
 */
package org.cydarel.paiesque.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.SettingsStore;
import app.health.HealthSharingHelper;
import app.health.PrefsProvider;
import app.health.ServerConfig;

import org.cydarel.paiesque.Views;
import org.cydarel.paiesque.Waits;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.SharingServer;

@RunWith(RobolectricTestRunner.class)
public class SharingSettingsActivityTest {
    /**
     * Set only by tests that start a server; null otherwise, which stopServer checks for.
     */
    private SharingServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static SettingsStore store() {
        return BanisterSettingsActivityTest.store();
    }

    /**
     * open() accepts either layout the screen can show: the sharing toggle with Change server, or
     * Add server, which appears with the list of several servers.
     */
    private static SharingSettingsActivity open() {
        SharingSettingsActivity activity = Robolectric.buildActivity(SharingSettingsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Waits.until(() -> Views.text(root, "Share and chat") != null && Views.text(root, "Change server") != null
                || Views.text(root, "Add server") != null);
        return activity;
    }

    /** The dialog shown after previous (null: any). */
    private static AlertDialog shownDialog(android.app.Dialog previous) {
        // A dialog that is still the previous one does not count, so after one dialog opens
        // another, the wait ends on the new dialog rather than the old.
        Waits.until(() -> Views.dialog() != null && Views.dialog() != previous);
        return (AlertDialog) Views.dialog();
    }

    /** Sharing on, name, sending interval, history on joining and message checks are stored as chosen. */
    @Test
    public void storesSharingChoices() {
        Waits.appStarted();
        store().setSharingEnabled(false);
        SharingSettingsActivity activity = open();
        View root = activity.getWindow().getDecorView();

        Views.text(root, "Share and chat").performClick();
        // Sharing starts off, so the click must turn it on in the store.
        Waits.until(() -> store().isSharingEnabled());

        EditText name = Views.field(root, "Name the others see");
        // Focus is given before and taken after the edit, the way a user leaves a field; the name
        // is then awaited through HealthSharingHelper.
        name.requestFocus();
        name.setText("Kim");
        name.clearFocus();
        Waits.until(() -> "Kim".equals(HealthSharingHelper.getUserName(activity)));

        EditText interval = Views.field(root, "Seconds between live updates");
        interval.requestFocus();
        interval.setText("90");
        interval.clearFocus();
        // The wait passes only once 90 is read back for sharing_interval_sec.
        Waits.until(() -> store().getInt(60, "sharing_interval_sec") == 90);

        // Last 7 days and Check every hour must be stored as 7 days and 60 minutes.
        Views.text(root, "Last 7 days").performClick();
        Views.text(root, "Check every hour").performClick();
        Waits.until(() -> store().getInt(0, "sharing_past_days") == 7
                && store().getInt(15, "sharing_chat_check_minutes") == 60);
    }

    /** A server is added through the editor, tested against the sharing server and saved in use. */
    @Test
    public void addsAndTestsServer() throws Exception {
        Waits.appStarted();
        // The server is started with k1 as its key; its actual address is read from baseUrl().
        server = SharingServer.start(0, null, "k1");
        SharingSettingsActivity activity = open();
        View root = activity.getWindow().getDecorView();

        Views.text(root, "Change server").performClick();
        AlertDialog choose = shownDialog(null);
        // Item 0 of the chooser opens the server editor, reached by waiting past the chooser
        // itself.
        choose.getListView().performItemClick(null, 0, 0);
        AlertDialog editor = shownDialog(choose);
        View form = editor.getWindow().getDecorView();
        Views.field(form, "Server address").setText(server.baseUrl());
        Views.field(form, "API key").setText("k1");
        Views.text(form, "Test").performClick();
        // Testing… shows while the request runs; once it is gone, the result text must start with
        // OK.
        Waits.until(() -> Views.text(form, "Testing…") == null);
        assertTrue(findOk(form));
        // The positive button saves; the server must end up as the single stored entry and be
        // enabled.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Waits.until(() -> PrefsProvider.loadServers(activity).size() == 1 && PrefsProvider.loadServers(activity).get(0).enabled);
        ServerConfig saved = PrefsProvider.loadServers(activity).get(0);
        assertEquals(server.baseUrl(), saved.url);
        assertEquals("k1", saved.key);
    }

    /**
     * A depth-first search of the view tree for any TextView whose text starts with OK. Buttons
     * are TextViews too, so a button labelled that way would also match.
     */
    private static boolean findOk(View form) {
        if (form instanceof TextView && ((TextView) form).getText().toString().startsWith("OK")) {
            return true;
        }
        if (form instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) form).getChildCount(); i++) {
                if (findOk(((android.view.ViewGroup) form).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A wrong key is reported by the test; several servers: move one up, switch one off, remove one after confirming. */
    @Test
    public void severalServers() throws Exception {
        Waits.appStarted();
        server = SharingServer.start(0, null, "k1");
        ArrayList<ServerConfig> servers = new ArrayList<>();
        // Two servers are seeded before the screen opens: one with key a, and the running server
        // given a key it rejects.
        servers.add(new ServerConfig("http://127.0.0.1:9/", "a", true));
        servers.add(new ServerConfig(server.baseUrl(), "wrong", true));
        PrefsProvider.saveServers(RuntimeEnvironment.getApplication(), servers);
        SharingSettingsActivity activity = open();
        View root = activity.getWindow().getDecorView();
        Waits.until(() -> Views.text(root, "Add server") != null);

        ((View) Views.prefix(root, "2. ").getParent().getParent()).performClick();
        // The click above reaches the row of the entry labelled 2. through its grandparent and
        // opens that server's editor with the wrong key filled in.
        AlertDialog editor = shownDialog(null);
        View form = editor.getWindow().getDecorView();
        Views.text(form, "Test").performClick();
        // The server answers the wrong key with HTTP 401, which the editor reports.
        Waits.until(() -> Views.text(form, "API key rejected (HTTP 401)") != null);

        // The neutral button opens a menu whose first item moves this server up, making it the
        // first stored entry.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog menu = shownDialog(editor);
        menu.getListView().performItemClick(null, 0, 0);
        Waits.until(() -> PrefsProvider.loadServers(activity).get(0).url.equals(server.baseUrl()));

        // Switching the second off leaves one server in use: the screen shows it alone.
        Waits.until(() -> Views.prefix(root, "Key: a") != null
                && ((TextView) ((android.view.ViewGroup) Views.prefix(root, "Key: a").getParent()).getChildAt(0)).getText().toString().startsWith("2. "));
        ((android.view.ViewGroup) Views.prefix(root, "Key: a").getParent()).getChildAt(0).performClick();
        // The click above went to the numbered first child of the key-a row and must leave the
        // second stored server off.
        Waits.until(() -> !PrefsProvider.loadServers(activity).get(1).enabled && Views.text(root, "Use several servers…") != null);
        // Use several servers… brings the list back so the key-a row can be opened again.
        Views.text(root, "Use several servers…").performClick();
        Waits.until(() -> Views.prefix(root, "Key: a") != null);
        ((View) Views.prefix(root, "Key: a").getParent().getParent()).performClick();
        AlertDialog editor2 = shownDialog(menu);
        editor2.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog menu2 = shownDialog(editor2);
        // Item 1 asks to remove the server, which needs a confirmation whose text starts with
        // Remove.
        menu2.getListView().performItemClick(null, 1, 1);
        AlertDialog confirm = shownDialog(menu2);
        assertTrue(Views.prefix(confirm.getWindow().getDecorView(), "Remove ") != null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only the running server remains.
        Waits.until(() -> PrefsProvider.loadServers(activity).size() == 1);
        assertEquals(server.baseUrl(), PrefsProvider.loadServers(activity).get(0).url);
    }

    /** Copy takes the stored phrase; a short phrase is refused; a new random phrase replaces it after confirming. */
    @Test
    public void identityPhrase() {
        Waits.appStarted();
        store().putGeneralString("sharing_identity_phrase", "the old phrase of this install");
        SharingSettingsActivity activity = open();
        View root = activity.getWindow().getDecorView();

        Views.text(root, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the stored phrase on the clipboard as the first item of the primary clip.
        assertEquals("the old phrase of this install", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Views.field(root, "Identity phrase").setText("too short");
        // too short has 9 characters, under the 16 needed, so a toast appears and no confirmation
        // dialog opens.
        Views.text(root, "Use this phrase").performClick();
        assertEquals("The phrase needs at least 16 characters.", ShadowToast.getTextOfLatestToast());
        assertNull(Views.dialog());

        Views.text(root, "New random").performClick();
        AlertDialog confirm = shownDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the identity is a new phrase of at least 16 characters, and the
        // refused one was never stored.
        Waits.until(() -> !"the old phrase of this install".equals(PrefsProvider.getIdentity(activity)));
        assertTrue(PrefsProvider.getIdentity(activity).length() >= 16);
        assertNotEquals("too short", PrefsProvider.getIdentity(activity));
    }
}
