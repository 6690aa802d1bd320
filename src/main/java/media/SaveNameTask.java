package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

import app.chat.ChatMessage;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.device.ActivityTaskRunnable;

import org.cydarel.paiesque.chat.MediaViewerActivity;

/**
 * Loader of the media viewer (kind 9), run off the main thread: finds the attachment, decodes a
 * photo, and names the sender and the time of its message; ActivityTaskRunnable then builds the
 * screen on the main thread.
 */
public final class SaveNameTask implements Runnable {
    public final MediaViewerActivity activity;
    public final String attachmentId;
    public final FrameLayout frame;
    public final int kind;

    public SaveNameTask(MediaViewerActivity activity, String attachmentId, FrameLayout frame, int kind) {
        this.activity = activity;
        this.attachmentId = attachmentId;
        this.frame = frame;
        this.kind = kind;
    }

    @Override
    public void run() {
        ChatRepository repository = ChatRepository.getInstance(activity);
        ChatMessage attachment = attachmentId == null ? null : repository.findAttachment(attachmentId);
        Bitmap bitmap = null;
        String title = "";
        String subtitle = "";
        if (attachment != null) {
            // Only photos are decoded here; videos and files need no bitmap.
            if ("image".equals(attachment.kind) && attachment.localPath != null && new File(attachment.localPath).exists()) {
                bitmap = BitmapFactory.decodeFile(attachment.localPath);
            }
            ArrayList messages = attachment.messageId == null ? new ArrayList()
                    : repository.queryMessages("id=?", new String[]{attachment.messageId}, null);
            if (!messages.isEmpty()) {
                ChatMessage2 message = (ChatMessage2) messages.get(0);
                title = message.isMine ? "You" : repository.getSenderName(message.groupName, message.senderId);
                subtitle = DateUtils.formatDateTime(activity, message.time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            }
        }
        activity.runOnUiThread(new ActivityTaskRunnable(activity, attachment, frame, bitmap, title, subtitle));
    }
}
