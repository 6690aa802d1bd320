// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api21/31 helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class ExtraOptions {
    private ExtraOptions() {
    }

    public static void setAuthenticationRequired(Notification.Action.Builder builder, boolean required) {
        builder.setAuthenticationRequired(required);
    }

    public static void setColor(Notification.Builder builder, int color) {
        builder.setColor(color);
    }

    public static void setCategory(Notification.Builder builder, String category) {
        builder.setCategory(category);
    }
}
