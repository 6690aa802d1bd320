// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api29 helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class FlagOptions {
    private FlagOptions() {
    }

    public static void setInlineAction(Notification.Action.Builder builder, boolean contextual) {
        builder.setContextual(contextual);
    }
}
