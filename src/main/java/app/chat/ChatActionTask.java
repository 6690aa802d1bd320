/*
 * Runs one chat-screen action picked by action. Several actions hop between threads by posting a
 * new ChatActionTask with another action. Action 7 posts 2 to the UI thread, and 2 queues 8 on the
 * background executor, so 7 leads to the messages being marked read and reloaded. Action 0 deletes
 * the conversation and then finishes the screen through action 5. Repository writes and queries
 * run inside synchronized blocks on the ChatRepository singleton, so they don't interleave with
 * other code locking the same instance.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.analysis.BackgroundTask;
import app.device.ChatDatabaseHelper;
import app.device.TaskRunnable;
import app.concurrent.AppExecutors;
import app.tasks.SaveNameTask;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.cydarel.paiesque.chat.ChatActivity;

public final class ChatActionTask implements Runnable {
    public final int action;
    public final ChatActivity activity;

    public ChatActionTask(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        ChatActivity chatActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = ChatActivity.NO_OPTIONS;
                ChatRepository instance = ChatRepository.getInstance(chatActivity);
                String group = chatActivity.chatId;
                String conv = chatActivity.chatType;
                // Deletes every message whose group_name and conv match this screen's chat.
                synchronized (instance) {
                    instance.deleteMessages("group_name=? AND conv=?", new String[]{group, conv});
                }
                // finish runs on the UI thread, so closing is posted as action 5 after the delete
                // has finished.
                chatActivity.runOnUiThread(new ChatActionTask(chatActivity, 5));
                return;
            case 1:
                // The input is read and checked again here, so a field that was emptied after the
                // click sends nothing.
                String trim = chatActivity.messageInput.getText().toString().trim();
                if (!trim.isEmpty()) {
                    // The field is cleared right away, before the send is queued on the network
                    // executor.
                    chatActivity.messageInput.setText("");
                    String sendGroup = chatActivity.chatId;
                    String sendConv = chatActivity.chatType;
                    List list = Collections.EMPTY_LIST;
                    Context applicationContext = chatActivity.getApplicationContext();
                    // TaskRunnable mode 6 receives the application context, group, conv, the
                    // trimmed text and an empty attachment list.
                    AppExecutors.getInstance().network.execute(new TaskRunnable((Object) applicationContext, sendGroup, (Object) sendConv, (Object) trim, (Object) list, 6));
                    androidx.activity.i refresh = chatActivity.refreshRunnable;
                    Handler handler = chatActivity.mainHandler;
                    // Restart the delayed refresh only while the screen is resumed.
                    if (chatActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        // Removing first leaves a single pending refresh, which then fires 10000
                        // ms (10 s) after this send.
                        handler.removeCallbacks(refresh);
                        handler.postDelayed(refresh, 10000);
                    }
                    return;
                }
                return;
            case 2:
                int i3 = ChatActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new ChatActionTask(chatActivity, 8));
                return;
            case 3:
                int i4 = ChatActivity.NO_OPTIONS;
                String[] strArr = {"Photo or video", "File"};
                // In this dialog item 0 goes to AttachmentChoiceListener mode 2, which opens the
                // media picker, and item 1 opens the file picker.
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(chatActivity);
                AttachmentChoiceListener attachmentChoiceListener = new AttachmentChoiceListener(chatActivity, 2);
                alertDialogBuilder.setItems(strArr, attachmentChoiceListener);
                alertDialogBuilder.show();
                return;
            case 4:
                int i5 = ChatActivity.NO_OPTIONS;
                String[] strArr2 = {"Take a photo", "Record a video (up to 2 minutes)"};
                MaterialAlertDialogBuilder alertDialogBuilder2 = new MaterialAlertDialogBuilder(chatActivity);
                // The mode 1 listener creates the capture file and launches the camera for item 0
                // or the video recorder for item 1.
                AttachmentChoiceListener attachmentChoiceListener2 = new AttachmentChoiceListener(chatActivity, 1);
                alertDialogBuilder2.setItems(strArr2, attachmentChoiceListener2);
                alertDialogBuilder2.show();
                return;
            case 5:
                chatActivity.finish();
                return;
            case 6:
                // For "g" conversations the title is chatId itself. Otherwise the sender name is
                // looked up by chatId and chatType.
                String name = "g".equals(chatActivity.chatType) ? chatActivity.chatId : ChatRepository.getInstance(chatActivity).getSenderName(chatActivity.chatId, chatActivity.chatType);
                // Integer addition happens before the concatenation, so 3 members from
                // queryMembers show "4 members". Other types name chatId in the subtitle.
                String subtitle = "g".equals(chatActivity.chatType) ? ChatRepository.getInstance(chatActivity).queryMembers(chatActivity.chatId).size() + 1 + " members" : "Private · in " + chatActivity.chatId;
                // SaveNameTask mode 3 gets both strings on the UI thread.
                chatActivity.runOnUiThread(new SaveNameTask((Object) chatActivity, (Object) name, (Object) subtitle, 3));
                return;
            case 7:
                int i6 = ChatActivity.NO_OPTIONS;
                chatActivity.runOnUiThread(new ChatActionTask(chatActivity, 2));
                return;
            default:
                // Mark the conversation as read, then reload its messages for the UI.
                int i7 = ChatActivity.NO_OPTIONS;
                ChatRepository instance2 = ChatRepository.getInstance(chatActivity);
                String readGroup = chatActivity.chatId;
                String readConv = chatActivity.chatType;
                synchronized (instance2) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("is_read", Integer.valueOf(1));
                    // Only unread rows are updated, and listeners are notified only when at least
                    // one row changed. Reopening a chat that is already read therefore fires no
                    // update.
                    if (((ChatDatabaseHelper) instance2.store).getWritableDatabase().update("messages", contentValues, "group_name=? AND conv=? AND is_read=0", new String[]{readGroup, readConv}) > 0) {
                        instance2.notifyListeners();
                    }
                }
                String listGroup = chatActivity.chatId;
                String listConv = chatActivity.chatType;
                ArrayList list2;
                synchronized (instance2) {
                    // Messages are loaded oldest first (time ASC) and passed to BackgroundTask
                    // mode 17 on the UI thread.
                    list2 = instance2.queryMessages("group_name=? AND conv=?", new String[]{listGroup, listConv}, "time ASC");
                }
                chatActivity.runOnUiThread(new BackgroundTask(chatActivity, 17, list2));
                return;
        }
    }
}
