// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api20/21/26 helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class NotificationSetters {
    private NotificationSetters() {
    }

    public static void setGroup(Notification.Builder builder, String groupKey) {
        builder.setGroup(groupKey);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }

    public static void setGroupSummary(Notification.Builder builder, int summary) {
        builder.setGroupSummary(summary != 0);
    }

    public static void setCategory(Notification.Builder builder, String category) {
        builder.setCategory(category);
    }

    public static void setSound(Notification.Builder builder, android.net.Uri sound, android.media.AudioAttributes attributes) {
        builder.setSound(sound, attributes);
    }

    public static void addPerson(Notification.Builder builder, String person) {
        builder.addPerson(person);
    }
}
