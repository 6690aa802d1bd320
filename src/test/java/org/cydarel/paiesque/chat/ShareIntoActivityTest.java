/*
 * Shares two CSV files into the app the way another app would, with ACTION_SEND_MULTIPLE and a
 * caption, and follows them through ShareIntoActivity. The activity lists the joined group, asks
 * for the caption, and sends one message per file. The caption goes only on the first message. The
 * activity then opens the chat and finishes.
 */
package org.cydarel.paiesque.chat;

import static org.cydarel.paiesque.chat.SharingSetup.settle;
import static org.cydarel.paiesque.chat.SharingSetup.tapTarget;
import static org.cydarel.paiesque.chat.SharingSetup.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.chat.ChatMessage;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoActivityTest {
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.start();
        setup.join("runners");
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    /** A file another app offers, behind a content Uri. */
    private Uri offered(String name, String content) throws Exception {
        // getUriForFile only accepts files under a path the app's provider declares; it throws
        // IllegalArgumentException for others.
        File file = new File(setup.context.getCacheDir(), "shared/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(setup.context, setup.context.getPackageName() + ".fileprovider", file);
    }

    @Test
    public void twoFilesSharedFromAnotherAppGoToTheGroupWithTheCaptionOnTheFirst() throws Exception {
        ArrayList<Uri> files = new ArrayList<>();
        files.add(offered("monday.csv", "time,bpm\n1,60\n"));
        files.add(offered("tuesday.csv", "time,bpm\n2,61\n"));
        // setPackage limits resolution to this app, so the query below sees only its own
        // activities.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/csv").setPackage(setup.context.getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files).putExtra(Intent.EXTRA_TEXT, "two days");
        // The manifest must route multi-file sends to ShareIntoActivity.
        assertEquals(ShareIntoActivity.class.getName(),
                setup.context.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);

        ShareIntoActivity share = Robolectric.buildActivity(ShareIntoActivity.class, send).setup().get();
        settle(1000);
        // The item count comes from the two stream Uris.
        assertTrue(texts(share.getWindow().getDecorView()), texts(share.getWindow().getDecorView()).contains("Choose where to send 2 items.\nGroups\nrunners\n"));
        tapTarget(share.getWindow().getDecorView(), "runners").performClick();
        settle(2000);
        // The caption from EXTRA_TEXT is prefilled in the send dialog.
        assertEquals("two days", SharingSetup.first(SharingSetup.dialog(), EditText.class).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(4000);

        // State 0 is the state an own message reaches once sent, as in the worker test.
        ArrayList<ChatMessage2> captioned = ChatRepository.getInstance(setup.context).queryMessages("text=? AND state=0", new String[] {"two days"}, null);
        ArrayList<ChatMessage2> plain = ChatRepository.getInstance(setup.context).queryMessages("text='' AND state=0", null, null);
        assertEquals(1, captioned.size());
        assertEquals(1, plain.size());
        // Files keep the order they were shared in, so the caption rides on monday.csv and
        // tuesday.csv goes without text.
        assertEquals("monday.csv", ((ChatMessage) captioned.get(0).attachments.get(0)).name);
        assertEquals("tuesday.csv", ((ChatMessage) plain.get(0).attachments.get(0)).name);
        Intent chat = shadowOf(share).getNextStartedActivity();
        // After sending, the activity opens the chat it sent to and finishes itself.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(share.isFinishing());
    }
}
