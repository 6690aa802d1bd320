// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api24/26 helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class ChartStyles {
    private ChartStyles() {
    }

    public static Notification.Builder createBuilder(android.content.Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void setBadgeType(Notification.Builder builder, int type) {
        builder.setBadgeIconType(type);
    }

    public static void setLargeIcon(Notification.Builder builder, CharSequence settingsText) {
        builder.setSettingsText(settingsText);
    }

    public static void setBadgeDescription(Notification.Builder builder, String shortcutId) {
        builder.setShortcutId(shortcutId);
    }

    public static void setTimeoutAfter(Notification.Builder builder, long durationMs) {
        builder.setTimeoutAfter(durationMs);
    }

    public static void setPriorityLevel(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }
}
