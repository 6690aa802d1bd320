package app.health;

import android.content.Context;

import java.util.HashMap;

/**
 * What a sharing server last told the app about itself, kept per server key: the limits from its
 * list.php reply and whether it rejected the API key. The statics answer limit and back-off
 * questions for a server from the stored statuses.
 */
public final class ServerStatus {
    /** Loaded statuses by server key, or null until the first look-up (reset after delete-all). */
    public static HashMap limitsByServer;
    /** Time in ms until which a failing server is skipped, by server key. */
    public static final HashMap<String, Long> blockedUntil = new HashMap<>();

    /** Shortest sending interval the server accepts, in seconds. */
    public int minIntervalSeconds = 60;
    /** Days the server keeps files. */
    public long retentionDays = 7;
    /** Most members a group may have on this server. */
    public int limit = 3;
    public boolean keyRejected;
    /** Largest attachment the server takes, in bytes ("max_file_bytes"); 0 when it sets no limit. */
    public long maxFileBytes;
    /** Bytes this phone may keep on the server ("quota_bytes"); 0 when it sets no limit. */
    public long quotaBytes;

    /** The stored status of the server, or the defaults (60 s, 7 days, 3 members) for an unknown one. */
    public static synchronized ServerStatus getLimits(Context context, String serverKey) {
        if (limitsByServer == null) {
            synchronized (ServerStatusStore.class) {
                ServerStatusStore.load(context);
                limitsByServer = ServerStatusStore.statuses;
            }
        }
        ServerStatus status = (ServerStatus) limitsByServer.get(serverKey);
        return status != null ? status : new ServerStatus();
    }

    public static synchronized boolean isBlocked(String serverKey) {
        Long until = blockedUntil.get(serverKey);
        return until != null && until > System.currentTimeMillis();
    }

    /** Forgets the stored status and any back-off of a server, e.g. when it is removed. */
    public static void resetServer(Context context, String serverKey) {
        synchronized (ServerStatusStore.class) {
            ServerStatusStore.load(context);
            ServerStatusStore.statuses.remove(serverKey);
            ServerStatusStore.save(context);
        }
        synchronized (ServerStatus.class) {
            limitsByServer = null;
            blockedUntil.remove(serverKey);
        }
    }
}
