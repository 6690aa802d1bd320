/*
 * Attachment work for the chat screen, picked by action. Action 0 downloads the attachment through
 * AppUtil.downloadAttachment and posts the result, along with the attachment, to UiResultTask mode
 * 7 on the UI thread. Action 1 checks whether the attachment may go to the group's server and
 * decodes its thumbnail, then posts both to ActionTask mode 11. Any other action deletes the
 * attachment's media files.
 */
package app.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.common.DateUtils2;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.UsageLedger;

import app.health.ServerConfig;
import app.health.ServerStatus;
import app.healthconnect.AppUtils;
import app.theme.ThemeColors;
import app.trends.ActionTask;
import callbacks.UiResultTask;
import app.util.AppUtil;
import org.cydarel.paiesque.chat.ChatActivity;

public final class MessageTask implements Runnable {
    public final int action;
    public final ChatActivity activity;
    public final ChatMessage message;

    public MessageTask(ChatActivity activity, ChatMessage chatMessage, int action) {
        this.action = action;
        this.activity = activity;
        this.message = chatMessage;
    }

    @Override
    public final void run() {
        int i = this.action;
        ChatMessage intoMessage = this.message;
        Activity activity = this.activity;
        switch (i) {
            case 0:
                int i2 = ChatActivity.NO_OPTIONS;
                ChatActivity chatActivity = (ChatActivity) activity;
                chatActivity.getClass();
                chatActivity.runOnUiThread(new UiResultTask(chatActivity, AppUtil.downloadAttachment(chatActivity, intoMessage), (Object) intoMessage, 7));
                return;
            case 1:
                // Resolve the upload target of the group's server, then hand it to the UI with the thumbnail.
                ChatActivity chatActivity2 = (ChatActivity) activity;
                EntryKey findGroup = GroupStore.findGroup(chatActivity2, chatActivity2.chatId);
                // With no group, or no server for the group, url stays null and no limit is
                // reported.
                ServerConfig serverConfig = findGroup == null ? null : ThemeColors.findServer(chatActivity2, findGroup);
                String url = null;
                if (serverConfig != null) {
                    // The normalized URL is used both to look up the limits and as the server key
                    // for both checks.
                    String normalizeUrl = DateUtils2.normalizeUrl(serverConfig.url);
                    ServerStatus limits = ServerStatus.getLimits(chatActivity2, normalizeUrl);
                    // The size check runs first and the quota check only if it passes; a non-null
                    // result is the reason the file cannot be sent.
                    String p = UsageLedger.checkSize(limits, normalizeUrl, intoMessage.size);
                    // url ends up holding the reason text from the checks, or null when the file
                    // may be sent.
                    url = p == null ? UsageLedger.checkQuota(limits, normalizeUrl, normalizeUrl, intoMessage.size) : p;
                }
                Bitmap bitmap = null;
                if (intoMessage.thumbPath != null) {
                    // decodeFile returns null for a file it cannot decode, so ActionTask can
                    // receive a null bitmap even when a thumbPath is set.
                    bitmap = BitmapFactory.decodeFile(intoMessage.thumbPath);
                }
                chatActivity2.runOnUiThread(new ActionTask((Object) chatActivity2, url, (Object) intoMessage, (Object) bitmap, 11));
                return;
            default:
                int i3 = ChatActivity.NO_OPTIONS;
                ChatActivity chatActivity3 = (ChatActivity) activity;
                chatActivity3.getClass();
                AppUtils.deleteMediaFiles(chatActivity3, intoMessage);
                return;
        }
    }
}
