// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api24/29 action helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class ActionExtras {
    private ActionExtras() {
    }

    public static void setAllowGeneratedReplies(Notification.Action.Builder builder, boolean allow) {
        builder.setAllowGeneratedReplies(allow);
    }

    public static void applyTimeout(Notification.Builder builder, CharSequence remoteInputHistory) {
        builder.setRemoteInputHistory(remoteInputHistory == null ? null : new CharSequence[]{remoteInputHistory});
    }
}
