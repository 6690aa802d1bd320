/*
 * Click handler for the chat list screen; its action code picks the response. Code 0 opens the
 * join dialog with a null argument.
 */
package app.chat;

import android.content.Intent;
import android.view.View;

import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.settings.SharingSettingsActivity;

public final class ChatListClickListener implements View.OnClickListener {

    public final int action;

    public final ChatListActivity activity;

    public ChatListClickListener(ChatListActivity chatListActivity, int i) {
        this.action = i;
        this.activity = chatListActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        ChatListActivity chatListActivity = this.activity;
        // Code 1 and every other value start SharingSettingsActivity, so only 0 behaves
        // differently.
        switch (i) {
            case 0:
                chatListActivity.showJoinDialog(null);
                return;
            case 1:
                chatListActivity.startActivity(new Intent(chatListActivity, SharingSettingsActivity.class));
                return;
            default:
                chatListActivity.startActivity(new Intent(chatListActivity, SharingSettingsActivity.class));
                return;
        }
    }
}
