/*
 * Long-click handler shared by two screens, where kind decides how owner and item are cast. Kind 0
 * expects a MessageAdapter and a ChatMessage2 and copies the message text to the clipboard. Any
 * other kind expects a ChatListActivity and an EntryKey and opens GroupInfoActivity for that
 * group. Both branches return true, which consumes the long press.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.health.EntryKey;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;

public final class ChatLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final Object owner;
    public final Object item;

    public ChatLongClickListener(Object owner, int action, Object item) {
        this.kind = action;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        int i = this.kind;
        Object item = this.item;
        Object owner = this.owner;
        switch (i) {
            case 0:
                // Copy the message text to the clipboard.
                MessageAdapter messageAdapter = (MessageAdapter) owner;
                ChatMessage2 chatMessage2 = (ChatMessage2) item;
                Context c = messageAdapter.activity;
                c.getClass();
                String text = chatMessage2.text;
                // A message with no text, such as one with only attachments, copies nothing, but
                // the press is still consumed.
                if (text != null && !text.isEmpty()) {
                    ClipboardManager clipboardManager = (ClipboardManager) c.getSystemService("clipboard");
                    // getSystemService may return null, and then the copy is skipped instead of
                    // throwing.
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Message", chatMessage2.text));
                    }
                }
                return true;
            default:
                ChatListActivity chatListActivity = (ChatListActivity) owner;
                EntryKey key = (EntryKey) item;
                int i2 = ChatListActivity.NO_OPTIONS;
                String groupName = key.name;
                int i3 = GroupInfoActivity.NO_OPTIONS;
                // The group's name travels as the "group" extra.
                chatListActivity.startActivity(new Intent(chatListActivity, GroupInfoActivity.class).putExtra("group", groupName));
                return true;
        }
    }
}
