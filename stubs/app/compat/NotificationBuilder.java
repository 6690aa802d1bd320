package app.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * Stands for androidx NotificationCompat.Builder as the shrunk code uses it: the fields are set
 * directly (content title/text/intent, priority, actions, small icon through notification.icon)
 * and build() hands everything to the real NotificationCompat.Builder.
 */
public final class NotificationBuilder {
    private static final int MAX_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    /** Only icon and flags are read from it. */
    public final Notification notification = new Notification();
    public NotificationStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** NotificationCompat.Builder.limitCharSequenceLength. */
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public void addFlag(int flag) {
        notification.flags |= flag;
    }

    /**
     * This only turns the bit on, while NotificationCompat.Builder's setFlag also takes a boolean
     * and can clear the bit.
     */
    public void setFlag(int flag) {
        addFlag(flag);
    }

    public void setStyle(NotificationStyle style) {
        this.style = style;
    }

    /**
     * Copies only these fields, three flags, actions and style into the real builder; other data
     * set on notification is dropped.
     */
    public Notification build() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSmallIcon(notification.icon)
                .setPriority(priority)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        for (NotificationAction action : actions) {
            b.addAction(action.icon, action.title, action.intent);
        }
        if (style != null) {
            b.setStyle(style.toCompat());
        }
        return b.build();
    }
}
