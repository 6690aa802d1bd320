// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api16/20 helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class NotificationCompatHelper {
    private NotificationCompatHelper() {
    }

    public static void applyStyle(Notification.Builder builder, Notification.Style style) {
        builder.setStyle(style);
    }

    public static Notification.Action.Builder createAction(android.graphics.drawable.Icon icon, CharSequence title, android.app.PendingIntent intent) {
        return new Notification.Action.Builder(icon, title, intent);
    }
}
