/*
 * Checks the group info screen for group runners. It covers members leading to a private chat, the
 * join-code QR dialog, choosing what the group gets and on which servers, and leaving. Each test
 * starts with Ann joined, a message from Bob, and one sync pass, so Bob's profile is already
 * stored when the screen opens. The QR test renders with native graphics so the bitmap has real
 * pixels that ZXing can decode back to text.
 */
package org.cydarel.paiesque.chat;

import static org.cydarel.paiesque.chat.SharingSetup.dialog;
import static org.cydarel.paiesque.chat.SharingSetup.settle;
import static org.cydarel.paiesque.chat.SharingSetup.tapTarget;
import static org.cydarel.paiesque.chat.SharingSetup.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.chat.ChatRepository;
import app.health.ChatTarget;
import app.health.GroupStore;
import app.health.PrefsProvider;
import app.health.ServerConfig;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import server.SharingServer;

@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest {
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.start();
        setup.join("runners");
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("hi"));
        // This pass pulls Bob's profile and message, without which he would not be listed as a
        // member.
        setup.sync();
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    private GroupInfoActivity open() throws InterruptedException {
        // The "group" extra tells the screen which joined group to show.
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(setup.context, GroupInfoActivity.class).putExtra("group", "runners")).setup().get();
        settle(1000);
        return info;
    }

    /**
     * Confirms the latest dialog, then lets the action it starts finish.
     */
    private static void positive() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void membersLeadToAPrivateChatAndTheJoinCodeNamesServerAndGroup() throws Exception {
        GroupInfoActivity info = open();
        View screen = info.getWindow().getDecorView();
        // Bob's line shows his name followed by the label the screen derives for him.
        assertTrue(texts(screen), texts(screen).contains("Members\nYou\nBob (4520b1)\nTap for a private chat."));

        tapTarget(screen, "Bob (4520b1)").performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The private chat is opened with conv set to Bob's fingerprint, the same key private
        // messages are stored under.
        assertEquals(SharingSetup.bobKeys("runners").fingerprint, chat.getStringExtra("conv"));

        tapTarget(screen, "Show join code").performClick();
        // Showing the code asks for confirmation first; the positive button accepts it.
        positive();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while the code
        // is shown.
        assertTrue((ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        ArrayList<View> shown = new ArrayList<>();
        // The QR image carries no text, so it is found by its content description.
        dialog().findViewsWithText(shown, "Join code of runners", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap code = ((BitmapDrawable) ((ImageView) shown.get(0)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource reads.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The code holds the server base URL plus "#join=" and the group name, the form the chat
        // list's scanner accepts.
        assertEquals("http://127.0.0.1:" + setup.server.port() + "#join=runners", scanned);
    }

    @Test
    public void whatTheGroupGetsItsServersAndLeaving() throws Exception {
        // A second server on a free port, with no API key.
        SharingServer second = SharingServer.start(0, null, null);
        try {
            ArrayList<ServerConfig> servers = PrefsProvider.loadServers(setup.context);
            servers.add(new ServerConfig(second.baseUrl(), null, true));
            PrefsProvider.saveServers(setup.context, servers);
            GroupInfoActivity info = open();
            View screen = info.getWindow().getDecorView();

            // Tapping the option stores it at once as the group's target.
            tapTarget(screen, ChatTarget.FULL.label).performClick();
            settle(500);
            assertEquals(ChatTarget.FULL, GroupStore.findGroup(setup.context, "runners").target);

            assertTrue(texts(screen), texts(screen).contains("Servers\n"));
            // Each server checkbox is tagged with its server label, which tells the two servers
            // apart.
            CheckBox secondBox = screen.findViewWithTag(app.util.DateUtils2.serverLabel(second.baseUrl()));
            secondBox.performClick();
            settle(500);
            // Ticking the second server adds it to the group, which is now on two.
            assertEquals(2, GroupStore.findGroup(setup.context, "runners").serverNames.size());

            tapTarget(screen, "Leave group").performClick();
            // Leaving asks for confirmation first.
            positive();
            assertNull(GroupStore.findGroup(setup.context, "runners"));
            // Leaving also deletes the group's stored messages.
            assertTrue(ChatRepository.getInstance(setup.context).queryMessages("group_name=?", new String[] {"runners"}, null).isEmpty());
            assertTrue(info.isFinishing());
        } finally {
            // This runs even when an assertion fails, so the extra server never outlives the test.
            second.stop();
        }
    }
}
