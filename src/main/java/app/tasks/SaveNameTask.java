/*
 * Carries out one small chat or group job, picked by kind, using three loosely typed fields whose
 * meaning depends on that kind. The background kinds do their blocking work where they run,
 * whether that is decoding files, querying the chat repository or rewriting the stored group list.
 * They then hand their results to the UI thread through runOnUiThread, or they run a follow-up
 * step directly. Kinds 6 to 8 share one load, change and save path over GroupStore, and then
 * refresh the group screen.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.ChatMessage;
import app.chat.ChatMessage2;
import app.chat.ChatRepository;
import app.chat.GroupInfoTask;
import app.chat.MessageAdapter;
import app.device.ActivityTaskRunnable;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.health.GroupStore;
import app.health.HealthSharingHelper;

import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;
import org.cydarel.paiesque.chat.MediaViewerActivity;

/**
 * Small jobs of the chat and group screens; the kind picks one. 3: title and subtitle of a chat
 * (UI thread). 4: loads a message thumbnail into its image view. 6 and 7: the servers a group
 * uses (a ticked list, or one server by label). 8: what a group gets from recordings. 9: loads
 * an attachment for the media viewer. 11: saves the sharing name, then runs the pending send.
 * Kinds 4 and 6 to 11 run off the UI thread.
 */
public final class SaveNameTask implements Runnable {
    public final Object target;
    public final Object first;
    public final Object second;
    public final int kind;

    public SaveNameTask(Object target, Object first, Object second, int kind) {
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                ChatActivity activity = (ChatActivity) target;
                // Not every activity has an action bar, so without one the title and subtitle are
                // skipped.
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle((String) first);
                    activity.getSupportActionBar().setSubtitle((String) second);
                }
                return;
            }
            case 4: {
                MessageAdapter adapter = (MessageAdapter) target;
                String path = (String) first;
                ImageView view = (ImageView) second;
                // The file is decoded on the calling thread, and the result is null when it cannot
                // be read; a null result hides the view below instead of showing it empty.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                // The view may have been reused for another message meanwhile: only a view still
                // tagged with this path gets the picture.
                adapter.activity.runOnUiThread(() -> {
                    if (!path.equals(view.getTag())) return;
                    if (bitmap == null) {
                        view.setVisibility(ImageView.GONE);
                    } else {
                        view.setImageBitmap(bitmap);
                        view.setVisibility(ImageView.VISIBLE);
                    }
                });
                return;
            }
            case 6:
            case 7:
            case 8: {
                GroupInfoActivity activity = (GroupInfoActivity) target;
                EntryKey group = (EntryKey) first;
                // Loading, changing and saving all happen under the GroupStore class lock, so two
                // updates that lock the same class cannot overwrite each other's changes to the
                // list.
                synchronized (GroupStore.class) {
                    ArrayList<EntryKey> groups = GroupStore.load(activity);
                    for (int i = 0; i < groups.size(); i++) {
                        EntryKey stored = groups.get(i);
                        // Every stored group with a matching name is updated. When no name
                        // matches, the list is saved back unchanged.
                        if (!stored.name.equals(group.name)) continue;
                        if (kind == 8) {
                            stored.target = (ChatTarget) second;
                        } else {
                            // Kind 6 replaces the server list with the ticked names, while kind 7
                            // keeps only one label. For example, a group using [a, b] given "c"
                            // ends up with [c].
                            stored.serverNames.clear();
                            if (kind == 6) stored.serverNames.addAll((ArrayList<String>) second);
                            else stored.serverNames.add((String) second);
                        }
                        // The entry is replaced by a new EntryKey that is built from the updated
                        // name, target and server list.
                        groups.set(i, new EntryKey(stored.name, stored.target, stored.serverNames));
                    }
                    GroupStore.save(activity, groups);
                }
                // The group screen's refresh, GroupInfoTask kind 0, runs on this same thread only
                // after the save has finished.
                new GroupInfoTask(activity, 0).run();
                return;
            }
            case 9: {
                MediaViewerActivity activity = (MediaViewerActivity) target;
                String id = (String) first;
                FrameLayout frame = (FrameLayout) second;
                ChatRepository repository = ChatRepository.getInstance(activity);
                // A null id skips the repository lookup entirely, and the viewer then receives a
                // null attachment with an empty subtitle.
                ChatMessage attachment = id == null ? null : repository.findAttachment(id);
                Bitmap bitmap = null;
                String subtitle = "";
                if (attachment != null) {
                    // Only image attachments whose local file still exists are decoded; any other
                    // attachment leaves the bitmap null.
                    if ("image".equals(attachment.kind) && attachment.localPath != null && new File(attachment.localPath).exists()) {
                        bitmap = BitmapFactory.decodeFile(attachment.localPath);
                    }
                    // The owning message is looked up by id to build the subtitle, for example
                    // "You · <medium date> <time>", where another sender's name stands in for
                    // "You".
                    ArrayList<ChatMessage2> messages = repository.queryMessages("id=?", new String[]{attachment.messageId}, null);
                    if (!messages.isEmpty()) {
                        ChatMessage2 message = messages.get(0);
                        String who = message.isMine ? "You" : repository.getSenderName(message.groupName, message.senderId);
                        subtitle = who + " · " + DateFormat.getMediumDateFormat(activity).format(new Date(message.time))
                                + " " + DateFormat.getTimeFormat(activity).format(new Date(message.time));
                    }
                }
                activity.runOnUiThread(new ActivityTaskRunnable(activity, attachment, frame, bitmap, "", subtitle));
                return;
            }
            default: {
                AppCompatActivity activity = (AppCompatActivity) target;
                HealthSharingHelper.saveUserName(activity, (String) first);
                Runnable send = (Runnable) second;
                // The pending send runs on the UI thread only after the name has been saved. A
                // null send means the name is saved and nothing else happens.
                if (send != null) activity.runOnUiThread(send);
                return;
            }
        }
    }
}
