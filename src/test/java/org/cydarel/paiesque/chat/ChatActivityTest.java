/*
 * Robolectric tests of the group chat screen, run against a local sharing server that SharingSetup
 * starts fresh for each test, with this member joined to group "runners". Each test opens
 * ChatActivity for a conversation and drives it through view clicks, list dialogs and faked
 * activity results, using settle to wait for background work. It then checks both the local
 * ChatRepository rows and the encrypted files this member wrote to the server. Chat files on the
 * server are opened with the group key through SignedEnvelope, and attachment parts are opened
 * with ValueRounder and the attachment's base64 key. Conversation "g" is the group chat stored as
 * chat_g.enc, and a private chat uses the other member's fingerprint as its conversation.
 */
package org.cydarel.paiesque.chat;

import static org.cydarel.paiesque.chat.SharingSetup.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.view.View;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import android.widget.EditText;

import app.chat.ChatMessage;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.crypto.CryptoUtils;
import app.crypto.GroupKeys;
import app.crypto.SignedEnvelope;
import app.health.GroupStore;
import app.health.GroupTransfer;
import app.health.PrefsProvider;

import org.cydarel.paiesque.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bc.ValueRounder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Replaced before every test, so no server state or stored rows carry over between tests.
     */
    private SharingSetup setup;

    @Before
    public void startServer() throws Exception {
        setup = SharingSetup.start();
        // The group must exist before GroupStore.findGroup is used by the server-file helpers.
        setup.join("runners");
    }

    @After
    public void stopServer() {
        setup.stop();
    }

    /** A file this member wrote to the group's server, as stored; null when absent. */
    private byte[] serverFile(String name) {
        // The transfer targets the server selected in preferences, and names are looked up in the
        // group's directory there.
        GroupTransfer ann = GroupTransfer.open(setup.context, GroupStore.findGroup(setup.context, "runners"), PrefsProvider.selectedServer(setup.context));
        return ann.download(ann.dirPath, name);
    }

    /** The chat file this member wrote to the group's server, opened with the group key; null when absent. */
    private String serverChat(String name) {
        byte[] file = serverFile(name);
        // A null from verify is passed on just like a missing file, so callers see null for both.
        SignedEnvelope opened = file == null ? null : SignedEnvelope.verify(new GroupKeys("runners").groupKey, file);
        return opened == null ? null : new String(opened.payload, StandardCharsets.UTF_8);
    }

    private ChatActivity open(String conv) throws InterruptedException {
        // setup() takes the activity through create, start and resume, and the settle lets its
        // first load finish before the test touches views.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(setup.context, "runners", conv)).setup().get();
        settle(1000);
        return chat;
    }

    /** Taps the item of the list dialog shown last. */
    private static void pickItem(int position) throws InterruptedException {
        // Only a list-style AlertDialog has a list view, so this works only after a menu dialog
        // has been shown; the position also serves as the item id.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(position), position, position);
        settle(500);
    }

    /** Picks item of the camera menu; the camera app is asked with action. */
    private static Intent camera(ChatActivity chat, int item, String action) throws InterruptedException {
        chat.findViewById(R.id.chat_camera).performClick();
        settle(500);
        pickItem(item);
        // The intent of the request is kept because it is passed back to receiveResult, which
        // matches the result to that request.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(action, camera.getAction());
        return camera;
    }

    /** The file the camera app writes for the app. */
    private File captured(ChatActivity chat) {
        // The capture file is named after the last segment of the URI the activity handed out, so
        // the test can write the camera's output in its place.
        return new File(new File(setup.context.getCacheDir(), "chat_capture"), chat.attachmentUri.getLastPathSegment());
    }

    /** Writes the caption into the Send dialog and sends. */
    private static void sendDialog(String caption) throws InterruptedException {
        TextInputEditText field = SharingSetup.first(SharingSetup.dialog(), TextInputEditText.class);
        // On failure the message lists the dialog's texts and the latest toast, which shows what
        // appeared instead of the caption field.
        assertNotNull(SharingSetup.texts(SharingSetup.dialog()) + ShadowToast.getTextOfLatestToast(), field);
        field.setText(caption);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(3000);
    }

    private ChatMessage2 onlyMessage(String text) {
        // Exactly one row is required, so each test needs captions that are unique within it.
        ArrayList<ChatMessage2> rows = ChatRepository.getInstance(setup.context).queryMessages("text=?", new String[] {text}, null);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoTakenAndFilePickedAreSentWithTheirParts() throws Exception {
        ChatActivity chat = open("g");
        Intent camera = camera(chat, 0, MediaStore.ACTION_IMAGE_CAPTURE);
        try (FileOutputStream out = new FileOutputStream(captured(chat))) {
            // A blank 640 by 480 bitmap saved as JPEG at quality 90 is enough for the activity to
            // treat the capture as an image.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data; the activity reads the file at the URI it gave the camera.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        settle(3000);
        sendDialog("the view");
        ChatMessage photo = (ChatMessage) onlyMessage("the view").attachments.get(0);
        assertEquals("image", photo.kind);
        // An image leaves both the part file `_00` and a `_t` file on the server, each named after
        // the attachment id.
        assertNotNull(serverFile("m_" + photo.id + "_00.enc"));
        assertNotNull(serverFile("m_" + photo.id + "_t.enc"));
        // The group's chat file references the attachment by its id.
        assertTrue(serverChat("chat_g.enc").contains(photo.id));

        chat.findViewById(R.id.chat_attach).performClick();
        settle(500);
        // Item 1 of the attach menu opens the system document picker, as the action check below
        // confirms.
        pickItem(1);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File doc = new File(setup.context.getCacheDir(), "shared/route.gpx");
        doc.getParentFile().mkdirs();
        byte[] content = "<gpx>a short route</gpx>".getBytes(StandardCharsets.UTF_8);
        Files.write(doc.toPath(), content);
        Uri picked = FileProvider.getUriForFile(setup.context, setup.context.getPackageName() + ".fileprovider", doc);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        settle(3000);
        sendDialog("the route");
        ChatMessage file = (ChatMessage) onlyMessage("the route").attachments.get(0);
        assertEquals("file", file.kind);
        assertEquals("route.gpx", file.name);
        // Decrypting part `_00` gives back all 24 bytes of the file, so this small file fits in
        // one part.
        assertArrayEquals(content, ValueRounder.open(CryptoUtils.decodeBase64(file.key), serverFile("m_" + file.id + "_00.enc")));
    }

    @Test
    public void recordedVideoIsConvertedAndSent() throws Exception {
        ChatActivity chat = open("g");
        Intent camera = camera(chat, 1, MediaStore.ACTION_VIDEO_CAPTURE);
        byte[] clip = "a recorded clip".getBytes(StandardCharsets.UTF_8);
        Files.write(captured(chat).toPath(), clip);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        settle(3000);
        sendDialog("the finish");
        ChatMessage video = (ChatMessage) onlyMessage("the finish").attachments.get(0);
        assertEquals("video", video.kind);
        // The name gets the .mp4 extension, while the next assertion shows the part holds exactly
        // the recorded bytes.
        assertTrue(video.name, video.name.endsWith(".mp4"));
        assertArrayEquals(clip, ValueRounder.open(CryptoUtils.decodeBase64(video.key), serverFile("m_" + video.id + "_00.enc")));
    }

    @Test
    public void typedTextIsSentToTheGroupServer() throws Exception {
        ChatActivity chat = open("g");
        ((EditText) chat.findViewById(R.id.chat_input)).setText("  see you at 7  ");
        chat.findViewById(R.id.chat_send).performClick();
        settle(3000);

        ArrayList<ChatMessage2> rows = ChatRepository.getInstance(setup.context).queryMessages("group_name=? AND conv=?", new String[] {"runners", "g"}, null);
        assertEquals(1, rows.size());
        assertEquals("see you at 7", rows.get(0).text);
        // A sent message has state 0 here, while the failed message in a later test starts at 2.
        assertEquals(0, rows.get(0).state);
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        String payload = serverChat("chat_g.enc");
        assertNotNull(payload);
        assertTrue(payload, payload.contains("\"text\":\"see you at 7\""));
    }

    @Test
    public void anotherMembersFileIsDownloadedOnTapAndOpensInTheViewer() throws Exception {
        byte[] plan = "Sunday: 20 km easy".getBytes(StandardCharsets.UTF_8);
        // bobAttaches returns the JSON for one attachment, which is spliced into the "att" array
        // of a version 2 chat file.
        String att = setup.bobAttaches("runners", "plan00000001", "plan.txt", plan);
        setup.bobWrites("runners", "chat_g.enc", "{\"v\":2,\"messages\":[{\"id\":\"msg-00000001\",\"time\":"
                + System.currentTimeMillis() + ",\"text\":\"the plan\",\"att\":[" + att + "]}]}");
        // Syncing before opening puts the message into the repository, so the first screen already
        // shows the file row.
        setup.sync();
        ChatActivity chat = open("g");
        // The 18-byte plan is labelled "1 KB", so sizes below a kilobyte are shown as 1 KB; "tap
        // to load" means it has not been downloaded yet.
        SharingSetup.tapTarget(chat.getWindow().getDecorView(), "File: plan.txt (1 KB) · tap to load").performClick();
        settle(2000);

        // A tap downloads the part and then opens MediaViewerActivity on the attachment id; the
        // stored local copy must match the original bytes.
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("plan00000001", viewer.getStringExtra("attachment"));
        ChatMessage stored = ChatRepository.getInstance(setup.context).findAttachment("plan00000001");
        assertArrayEquals(plan, Files.readAllBytes(new File(stored.localPath).toPath()));
    }

    @Test
    public void textIsCopiedAFailedMessageRetriedAndThePrivateChatDeleted() throws Exception {
        // Bob's message in the group chat must survive the private chat's deletion, as checked at
        // the end.
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("hi"));
        setup.sync();
        // The private conversation with Bob is keyed by his fingerprint.
        String bob = SharingSetup.bobKeys("runners").fingerprint;
        ChatMessage2 failed = new ChatMessage2();
        failed.id = "msg-failed01";
        failed.groupName = "runners";
        failed.conv = bob;
        failed.senderId = SharingSetup.annKeys("runners").fingerprint;
        failed.senderName = "Ann";
        failed.time = System.currentTimeMillis();
        failed.text = "ready?";
        failed.isMine = true;
        failed.isRead = true;
        // State 2 makes the bubble show "Not sent, tap to retry", as asserted once the chat opens.
        failed.state = 2;
        ChatRepository.getInstance(setup.context).insertMessage(failed);
        ChatActivity chat = open(bob);
        assertTrue(SharingSetup.texts(chat.getWindow().getDecorView()).contains("Not sent, tap to retry"));

        View bubble = SharingSetup.tapTarget(chat.getWindow().getDecorView(), "ready?");
        // A long click copies the bubble text to the clipboard, and a normal click then retries
        // the send, bringing the state back to 0.
        bubble.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) setup.context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ready?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        bubble.performClick();
        settle(3000);
        assertEquals(0, onlyMessage("ready?").state);

        // Menu item 2 asks to delete this private chat, and the positive button confirms it.
        shadowOf(chat).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        // Only rows of Bob's conversation are removed: group "g" keeps its one message, and the
        // activity finishes.
        assertTrue(ChatRepository.getInstance(setup.context).queryMessages("conv=?", new String[] {bob}, null).isEmpty());
        assertEquals(1, ChatRepository.getInstance(setup.context).queryMessages("conv=?", new String[] {"g"}, null).size());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aFileOverTheServersLimitIsRefusedAndABrokenDownloadCanBeTriedAgain() throws Exception {
        // With a 1000-byte limit, the 5000-byte file below is refused; both sizes print as 0.0 MB
        // because each is well under 0.05 MB at one decimal.
        setup.server.maxFileBytes = 1000;
        setup.bobWrites("runners", "chat_g.enc", SharingSetup.payload("hi"));
        setup.sync();
        ChatActivity chat = open("g");
        chat.findViewById(R.id.chat_attach).performClick();
        settle(500);
        pickItem(1);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        File doc = new File(setup.context.getCacheDir(), "shared/big.bin");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), new byte[5000]);
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(setup.context, setup.context.getPackageName() + ".fileprovider", doc)));
        settle(3000);
        String refusal = SharingSetup.texts(SharingSetup.dialog());
        assertTrue(refusal, refusal.startsWith("Cannot send this\nThis file is 0.0 MB. http://127.0.0.1:" + setup.server.port() + " takes files up to 0.0 MB."));
        // A refused file leaves nothing in chat_media.
        assertEquals(0, new File(setup.context.getFilesDir(), "chat_media").list().length);

        // A part that does not match its checksum: the row says so, and a tap tries again.
        String att = setup.bobAttaches("runners", "plan00000002", "plan.txt", "the plan".getBytes(StandardCharsets.UTF_8))
                .replaceAll("\"sha256\":\"[0-9a-f]+\"", "\"sha256\":\"00\"");
        // This chat file replaces the earlier one with a message whose attachment checksum is the
        // replaced value "00", so the downloaded part cannot pass the check.
        setup.bobWrites("runners", "chat_g.enc", "{\"v\":2,\"messages\":[{\"id\":\"msg-00000002\",\"time\":"
                + System.currentTimeMillis() + ",\"text\":\"the plan\",\"att\":[" + att + "]}]}");
        setup.sync();
        // The extra settle lets the open activity refresh its list after the sync.
        settle(1000);
        SharingSetup.tapTarget(chat.getWindow().getDecorView(), "File: plan.txt (1 KB) · tap to load").performClick();
        settle(2000);
        assertEquals("Could not load the file", ShadowToast.getTextOfLatestToast());
        // After the failed check, the row still offers "tap to load" and adds a retry hint below
        // it.
        assertTrue(SharingSetup.texts(chat.getWindow().getDecorView()).contains("File: plan.txt (1 KB) · tap to load\nCould not load the file. Tap to try again.\n"));
    }
}
