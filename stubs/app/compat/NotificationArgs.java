// r2core-stub
// Stand-in for androidx.core NotificationCompat.Builder (its fields), merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class NotificationArgs {
    public Context context;
    public String channelId;
    public Notification notification = new Notification();
    public CharSequence title;
    public CharSequence text;
    public PendingIntent contentIntent;
    public int number;
    public int priority;
    public int color;
    public boolean showWhen = true;
    public String groupKey;
    public Bundle extras;
    public ArrayList actions = new ArrayList();
    public ArrayList wearableActions = new ArrayList();
    public ArrayList people = new ArrayList();
    public ArrayList persons = new ArrayList();
}
