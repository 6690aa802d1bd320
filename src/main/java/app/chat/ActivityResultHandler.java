/*
 * Routes the result of an activity-result launcher back into ChatActivity, and action decides how
 * the result is read. Actions 0 and 1 receive a picked content Uri and pass it to
 * prepareAttachment, ignoring a null Uri. Other actions receive a capture success flag. On success
 * they prepare the attachment at the Uri that AttachmentChoiceListener stored in attachmentUri
 * before launching the camera or video recorder.
 */
package app.chat;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import org.cydarel.paiesque.chat.ChatActivity;

/**
 * Each launcher gets its own instance. action is fixed at construction and picks the branch in
 * onActivityResult.
 */
public final class ActivityResultHandler implements ActivityResultCallback {
    public final int action;
    public final ChatActivity activity;

    public ActivityResultHandler(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = this.action;
        ChatActivity chatActivity = this.activity;
        switch (i) {
            case 0:
                Uri uri = (Uri) obj;
                int i2 = ChatActivity.NO_OPTIONS;
                if (uri != null) {
                    chatActivity.prepareAttachment(uri);
                    return;
                } else {
                    chatActivity.getClass();
                    return;
                }
            case 1:
                Uri uri2 = (Uri) obj;
                int i3 = ChatActivity.NO_OPTIONS;
                if (uri2 != null) {
                    chatActivity.prepareAttachment(uri2);
                    return;
                } else {
                    chatActivity.getClass();
                    return;
                }
            case 2:
                Boolean bool = (Boolean) obj;
                int i4 = ChatActivity.NO_OPTIONS;
                chatActivity.getClass();
                // Boolean.TRUE.equals treats a null result like false. attachmentUri must already
                // hold the capture target, otherwise nothing is prepared.
                if (Boolean.TRUE.equals(bool) && chatActivity.attachmentUri != null) {
                    chatActivity.prepareAttachment(chatActivity.attachmentUri);
                    return;
                }
                return;
            default:
                Boolean bool2 = (Boolean) obj;
                int i5 = ChatActivity.NO_OPTIONS;
                chatActivity.getClass();
                if (Boolean.TRUE.equals(bool2) && chatActivity.attachmentUri != null) {
                    chatActivity.prepareAttachment(chatActivity.attachmentUri);
                    return;
                }
                return;
        }
    }
}
