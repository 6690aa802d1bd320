/*
 * Chains the steps that load the chat list screen, picked by action. Action 0 posts action 3 to
 * the UI thread. Action 3 falls to the default, which queues step 2 on the background executor.
 * Step 2 reads the sharing setting, the saved groups and the conversations, then posts them to
 * UiActionTask mode 6 on the UI thread. Action 1 only shows a toast saying the user is already in
 * the group.
 */
package app.chat;

import android.widget.Toast;

import java.util.ArrayList;

import app.analysis.UiActionTask;
import app.core.SettingsStore;
import app.concurrent.AppExecutors;
import app.health.GroupStore;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.chat.ChatListActivity;

public final class ChatListTask implements Runnable {
    public final int action;
    public final ChatListActivity activity;

    public ChatListTask(ChatListActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        ChatListActivity chatListActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = ChatListActivity.NO_OPTIONS;
                chatListActivity.runOnUiThread(new ChatListTask(chatListActivity, 3));
                return;
            case 1:
                int i3 = ChatListActivity.NO_OPTIONS;
                chatListActivity.getClass();
                Toast.makeText(chatListActivity, "You are already in this group", 0).show();
                return;
            case 2:
                // Load groups and conversations in the background, then show them on the UI thread.
                int i4 = ChatListActivity.NO_OPTIONS;
                // The cast requires the application context to be PaiesqueApplication. The flag
                // comes from its settings manager.
                boolean isSharingEnabled = ((SettingsStore) ((PaiesqueApplication) chatListActivity.getApplicationContext()).dataManager.settingsManager).isSharingEnabled();
                ArrayList loadGroups = GroupStore.loadGroups(chatListActivity);
                ArrayList conversations = ChatRepository.getInstance(chatListActivity).getConversations();
                // All three results travel together, so the UI updates once with a consistent set.
                chatListActivity.runOnUiThread(new UiActionTask(chatListActivity, isSharingEnabled, loadGroups, conversations, 6));
                return;
            default:
                int i5 = ChatListActivity.NO_OPTIONS;
                AppExecutors.getInstance().background.execute(new ChatListTask(chatListActivity, 2));
                return;
        }
    }
}
