/*
 * Handles taps in chat dialogs, and action decides which dialog it serves. Action 0 queues
 * ChatActionTask 0 on the background executor, which deletes the conversation. Action 1 creates a
 * timestamped file in the cache folder chat_capture, turns it into a FileProvider content Uri,
 * stores that Uri in attachmentUri and launches the photo or video capture contract with it. Other
 * actions open the visual media picker for item 0 and the file picker for any other item.
 */
package app.chat;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.concurrent.AppExecutors;
import org.cydarel.paiesque.chat.ChatActivity;

public final class AttachmentChoiceListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ChatActivity activity;

    public AttachmentChoiceListener(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.action;
        ChatActivity chatActivity = this.activity;
        switch (i2) {
            case 0:
                int i3 = ChatActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new ChatActionTask(chatActivity, 0));
                return;
            case 1:
                // Item 0 takes a photo, item 1 records a video into a cache file shared through the FileProvider.
                int i4 = ChatActivity.NO_OPTIONS;
                File file = new File(chatActivity.getCacheDir(), "chat_capture");
                file.mkdirs();
                // The millisecond timestamp gives each capture its own file name. The extension
                // follows the tapped item.
                File file2 = new File(file, "capture_" + System.currentTimeMillis() + (i == 0 ? ".jpg" : ".mp4"));
                Uri uri = FileProvider.getUriForFile(chatActivity, chatActivity.getPackageName() + ".fileprovider", file2);
                // attachmentUri is set before launch because the capture result only reports
                // success. ActivityResultHandler then reads the file location back from this
                // field.
                chatActivity.attachmentUri = uri;
                try {
                    if (i == 0) {
                        chatActivity.cameraLauncher.launch(uri);
                    } else {
                        chatActivity.videoLauncher.launch(uri);
                    }
                    return;
                } catch (Exception unused) {
                    Toast.makeText(chatActivity, "No camera app found", 1).show();
                    return;
                }
            default:
                if (i == 0) {
                    chatActivity.mediaPickerLauncher.launch(new androidx.activity.result.PickVisualMediaRequest.Builder().build());
                    return;
                } else {
                    chatActivity.filePickerLauncher.launch(new String[]{"*/*"});
                    return;
                }
        }
    }
}
