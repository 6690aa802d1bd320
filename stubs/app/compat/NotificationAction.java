/*
 * Keeps only icon, title and intent; the androidx Action also carries extras and remote inputs.
 */
package app.compat;

import android.app.PendingIntent;

/** Stands for androidx NotificationCompat.Action (icon, title, intent). */
public final class NotificationAction {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public NotificationAction(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
