// r2core-stub
// Stand-in for androidx.core NotificationCompat.Action, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public class ActionCompat {
    public IconCompat icon;
    public int iconRes;
    public boolean allowGeneratedReplies;
    public Bundle extras;
    public CharSequence title;
    public PendingIntent actionIntent;
    public boolean showsUserInterface;
}
