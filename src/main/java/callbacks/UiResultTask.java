package callbacks;

import android.content.Intent;
import android.widget.Toast;

import app.chat.ChatMessage;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.chat.MediaViewerActivity;
import org.cydarel.paiesque.migration.MigrationActivity;

/**
 * UI-thread end of a background job; the kind picks the screen. Kind 5: the database migration has
 * finished. On success the main screen starts in a fresh task and the migration screen closes; on
 * failure the screen stays and says so, since opening the main screen would start the migration
 * again. Kind 7: a chat attachment was downloaded after a tap (payload is the attachment); it
 * opens in the viewer, or a toast says it could not be loaded.
 */
public final class UiResultTask implements Runnable {
    public final Object host;
    public final boolean success;
    public final int kind;
    public final Object payload;

    public UiResultTask(Object host, boolean success, int kind) {
        this(host, success, null, kind);
    }

    public UiResultTask(Object host, boolean success, Object payload, int kind) {
        this.host = host;
        this.success = success;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                ChatActivity activity = (ChatActivity) host;
                ChatMessage attachment = (ChatMessage) payload;
                if (success) {
                    activity.startActivity(new Intent(activity, MediaViewerActivity.class).putExtra("attachment", attachment.id));
                } else {
                    Toast.makeText(activity, "Could not load the file", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                MigrationActivity activity = (MigrationActivity) host;
                if (success) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    activity.statusText.setText("The database update failed. Close the app and start it again to retry; the details are in the log.");
                }
                break;
            }
        }
    }
}
