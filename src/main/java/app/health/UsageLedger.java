package app.health;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks an attachment against a server's limits before it is offered or uploaded, and counts
 * the bytes this phone has uploaded, by "server key|group". A limit the server does not report
 * (0) does not apply. A non-null answer is the reason shown to the user.
 */
public final class UsageLedger {
    public static final ConcurrentHashMap<String, Long> usage = new ConcurrentHashMap<>();

    private UsageLedger() {
    }

    /** Null when the server takes a file of that size. */
    public static String checkSize(ServerStatus limits, String serverId, long size) {
        if (limits.maxFileBytes <= 0 || size <= limits.maxFileBytes) return null;
        return "This file is " + megabytes(size) + ". " + serverId + " takes files up to " + megabytes(limits.maxFileBytes) + ".";
    }

    /** Null when the bytes already uploaded to the server plus size stay within its quota. */
    public static String checkQuota(ServerStatus limits, String dirName, String serverId, long size) {
        if (limits.quotaBytes <= 0) return null;
        long used = 0;
        for (Map.Entry<String, Long> entry : usage.entrySet()) {
            if (entry.getKey().startsWith(dirName + "|")) used += entry.getValue();
        }
        if (used + size <= limits.quotaBytes) return null;
        return "Not enough space left on " + serverId + ": " + megabytes(Math.max(0, limits.quotaBytes - used)) + " free, the file needs " + megabytes(size) + ".";
    }

    private static String megabytes(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }
}
