// r2core-stub
// Stand-in for androidx.core NotificationCompatBuilder Api28 helpers, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;

public final class PersonBuilder {
    private PersonBuilder() {
    }

    public static void setSemanticAction(Notification.Action.Builder builder, int semanticAction) {
        builder.setSemanticAction(semanticAction);
    }

    public static void addPerson(Notification.Builder builder, android.app.Person person) {
        builder.addPerson(person);
    }
}
