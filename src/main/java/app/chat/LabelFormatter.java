package app.chat;

import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

import app.core.SettingsStore;

import org.cydarel.paiesque.chat.ChatListActivity;

/**
 * Result of scanning a join code on the chat list (kind 24). A code reads
 * "&lt;server address&gt;#join=&lt;url-encoded group name&gt;"; it opens the join dialog with the
 * group name fixed and the server (invite.store) to add. A cancelled scan does nothing.
 */
public final class LabelFormatter implements ActivityResultCallback<ScanIntentResult> {
    public final int kind;
    public final ChatListActivity activity;

    public LabelFormatter(int kind, ChatListActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ScanIntentResult result) {
        String contents = result == null ? null : result.getContents();
        if (contents == null) return;
        int at = contents.indexOf("#join=");
        String group = at < 0 ? "" : Uri.decode(contents.substring(at + 6)).trim();
        if (group.isEmpty()) {
            Toast.makeText(activity, "This is not a join code", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.showJoinDialog(new SettingsStore(contents.substring(0, at), kind, group));
    }
}
