package app.util;

import android.content.Context;

import java.time.LocalDate;

import app.health.EntryKey;
import app.health.ServerStatus;

/**
 * Server addresses in the forms the sharing code keys things by, and the time window of chat
 * files. One server key (normalizeId = serverLabel) names a server in groups, limits and
 * attachment sources: the address with scheme, lower-case host and no trailing "/".
 */
public final class DateUtils2 {
    private DateUtils2() {
    }

    public static String normalizeUrl(String url) {
        return app.common.DateUtils2.normalizeUrl(url);
    }

    public static String normalizeId(String url) {
        return normalizeUrl(url);
    }

    /** The server key under the name the server settings save uses. */
    public static String normalizeKey(String url) {
        return normalizeUrl(url);
    }

    public static String serverLabel(String url) {
        return normalizeUrl(url);
    }

    /** A server address as shown to the user, e.g. in a join code's note. */
    public static String formatServer(String url) {
        return normalizeUrl(url);
    }

    /** The host name, as friends type it into a browser. */
    public static String serverHost(String url) {
        return app.time.DateUtils2.displayHost(normalizeUrl(url));
    }

    /** The address the .php endpoints are appended to, ending with "/". */
    public static String baseUrl(String url) {
        return normalizeUrl(url) + "/";
    }

    public static LocalDate toLocalDate(long millis) {
        return app.time.DateUtils2.toLocalDate(millis);
    }

    /**
     * Start of the window a chat file covers on a server: the server drops files older than its
     * retention, so older messages are not written again.
     */
    public static long resolveSince(Context context, EntryKey group, String serverKey) {
        ServerStatus limits = ServerStatus.getLimits(context, serverKey);
        return System.currentTimeMillis() - limits.retentionDays * 86_400_000L;
    }
}
