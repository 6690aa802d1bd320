package app.compat;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Stands for androidx NotificationCompat.InboxStyle (kind 1, the only one used): a title, one line
 * per entry and an optional summary.
 */
public final class NotificationStyle {
    public final int kind;
    public CharSequence title;
    public List lines;
    public CharSequence summaryText;
    public boolean summaryTextSet;

    public NotificationStyle(int kind) {
        this.kind = kind;
    }

    public NotificationCompat.Style toCompat() {
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        if (lines != null) {
            for (Object line : lines) {
                inbox.addLine((CharSequence) line);
            }
        }
        if (summaryTextSet) {
            inbox.setSummaryText(summaryText);
        }
        return inbox;
    }
}
