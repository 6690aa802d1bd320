package ui;

import android.view.View;
import android.widget.TextView;

import app.backup.BackupImporter;

/**
 * Kind 0 shows a sync message of the progress UI (BackupImporter): the text goes into its
 * empty-state line, which is made visible. Runs on the UI thread.
 */
public final class MessageRunnable implements Runnable {
    public final BackupImporter owner;
    public final String message;
    public final int kind;

    public MessageRunnable(BackupImporter owner, String message, int kind) {
        this.owner = owner;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        TextView emptyState = (TextView) owner.hrvStore;
        if (emptyState != null) {
            emptyState.setText(message);
            emptyState.setVisibility(View.VISIBLE);
        }
    }
}
