/*
 * Opens the media viewer on attachments that are already on the phone and checks what its buttons
 * start. Each attachment is written to the app's media file and stored as an own, empty-text
 * message in the group chat, and the viewer gets only the attachment id. For a photo, it checks
 * the share chooser, the content Uri and the copy saved into the MediaStore. For a GPX file, it
 * checks the view intent with read permission. Native graphics are on so Bitmap.compress gives
 * real JPEG bytes.
 */
package org.cydarel.paiesque.chat;

import static org.cydarel.paiesque.chat.SharingSetup.settle;
import static org.cydarel.paiesque.chat.SharingSetup.tapTarget;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import app.chat.ChatMessage;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.health.HealthSharingHelper;
import app.healthconnect.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewerActivityTest {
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

    /** An own message in the group chat with one attachment whose file is on the phone. */
    private ChatMessage stored(String kind, String mime, String name, byte[] content) throws Exception {
        // The content goes where getMediaFile says that attachment's file lives, and localPath
        // plus updateFileInfo record it on the attachment.
        ChatMessage attachment = HealthSharingHelper.createAttachment(kind, mime, name);
        File file = AppUtils.getMediaFile(setup.context, attachment);
        Files.write(file.toPath(), content);
        attachment.localPath = file.getAbsolutePath();
        HealthSharingHelper.updateFileInfo(attachment, file);
        ChatMessage2 message = new ChatMessage2();
        // Deriving the message id from the attachment id gives each stored attachment its own
        // message.
        message.id = "msg-" + attachment.id;
        message.groupName = "runners";
        message.conv = "g";
        message.senderId = SharingSetup.annKeys("runners").fingerprint;
        message.time = System.currentTimeMillis();
        message.text = "";
        message.isMine = true;
        message.isRead = true;
        message.attachments = new ArrayList<>();
        message.attachments.add(attachment);
        ChatRepository.getInstance(setup.context).insertMessage(message);
        return attachment;
    }

    private MediaViewerActivity open(ChatMessage attachment) throws InterruptedException {
        // The viewer gets only the attachment id and has to find the attachment among stored
        // messages.
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class,
                new Intent(setup.context, MediaViewerActivity.class).putExtra("attachment", attachment.id)).setup().get();
        settle(1000);
        return viewer;
    }

    private static View button(MediaViewerActivity viewer, String label) {
        // The Share and Save buttons are found by content description, as they have no text of
        // their own.
        ArrayList<View> found = new ArrayList<>();
        viewer.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void photoIsSharedAndSavedAndAFileOpensInAnotherApp() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 80 by 60 image compressed as JPEG at quality 90, kept to compare with what Save
        // writes.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ChatMessage photo = stored("image", "image/jpeg", "view.jpg", jpeg.toByteArray());
        MediaViewerActivity viewer = open(photo);
        // The title line is the file name, and the next line starts with "You" because the message
        // is Ann's own.
        assertTrue(SharingSetup.texts(viewer.getWindow().getDecorView()).startsWith("view.jpg\nYou · "));

        button(viewer, "Share").performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Share opens a chooser, and the real send intent is inside it under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared through the app's FileProvider under the chat_media path, not as a
        // file path.
        assertEquals("content://org.cydarel.paiesque.fileprovider/chat_media/" + new File(photo.localPath).getName(), shared.toString());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver mediaStore = shadowOf(setup.context.getContentResolver());
        // Robolectric's resolver has no real MediaStore; the stream registered at the Uri the
        // first image insert gets catches the bytes Save writes.
        mediaStore.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), saved);
        button(viewer, "Save").performClick();
        settle(1000);
        assertEquals("Saved to Pictures/PAIesque", ShadowToast.getTextOfLatestToast());
        // The saved copy goes into Pictures/PAIesque.
        assertEquals("Pictures/PAIesque", mediaStore.getInsertStatements().get(0).getContentValues().getAsString("relative_path"));
        // The saved bytes are exactly the stored JPEG.
        assertArrayEquals(jpeg.toByteArray(), saved.toByteArray());
        // After writing, an update sets is_pending to 0, which makes the new item visible to other
        // apps.
        assertEquals(0, (int) mediaStore.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

        ChatMessage file = stored("file", "application/gpx+xml", "route.gpx", "<gpx/>".getBytes(StandardCharsets.UTF_8));
        MediaViewerActivity fileViewer = open(file);
        tapTarget(fileViewer.getWindow().getDecorView(), "Open").performClick();
        Intent view = shadowOf(fileViewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/gpx+xml", view.getType());
        // The view intent must grant read access to the Uri, or the other app could not open the
        // file.
        assertEquals((Intent.FLAG_GRANT_READ_URI_PERMISSION), view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
