package app.chat;

import android.view.View;

import app.healthconnect.AppUtils;
import org.cydarel.paiesque.chat.ChatActivity;

/**
 * Click handler whose action picks the task: 0 sends the typed text, 1 opens the attachment-type
 * dialog (task 3), and any other value opens the camera dialog (task 4).
 */
public final class ChatClickListener implements View.OnClickListener {
    public final int action;
    public final ChatActivity activity;

    public ChatClickListener(ChatActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        ChatActivity chatActivity = this.activity;
        switch (i) {
            case 0:
                // Whitespace-only input is ignored here, and task 1 trims and checks again when it
                // runs.
                if (!chatActivity.messageInput.getText().toString().trim().isEmpty()) {
                    AppUtils.runAsync(chatActivity, new ChatActionTask(chatActivity, 1), null);
                    return;
                }
                return;
            case 1:
                int i2 = ChatActivity.NO_OPTIONS;
                AppUtils.runAsync(chatActivity, new ChatActionTask(chatActivity, 3), null);
                return;
            default:
                int i3 = ChatActivity.NO_OPTIONS;
                AppUtils.runAsync(chatActivity, new ChatActionTask(chatActivity, 4), null);
                return;
        }
    }
}
