package app.time;

import android.content.Context;
import android.net.Uri;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import app.health.EntryKey;
import app.health.ServerStatus;

/** Day boundaries in the phone's time zone, and the forms of a server URL shown to the user. */
public final class DateUtils2 {
    private DateUtils2() {
    }

    public static LocalDate toLocalDate(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static long startOfDayMillis(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The last millisecond of the day. */
    public static long endOfDayMillis(LocalDate day) {
        return startOfDayMillis(day.plusDays(1)) - 1L;
    }

    /** The URL without trailing slashes, e.g. "https://example.org/share". */
    public static String normalizeUrl(String url) {
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** The key a server's status and back-off are kept under (see app.common.DateUtils2.normalizeUrl). */
    public static String serverKey(String url) {
        return app.common.DateUtils2.normalizeUrl(url);
    }

    /** The host name of the URL, or the URL itself when it has none. */
    public static String displayHost(String url) {
        String host = Uri.parse(normalizeUrl(url)).getHost();
        return host != null ? host : normalizeUrl(url);
    }

    /** Same as startOfDayMillis. */
    public static long startOfDay(LocalDate day) {
        return startOfDayMillis(day);
    }

    /** Same as endOfDayMillis. */
    public static long endOfDay(LocalDate day) {
        return endOfDayMillis(day);
    }

    /** The address friends open in a web browser: the server URL with one trailing slash. */
    public static String webAddress(String url) {
        return normalizeUrl(url) + "/";
    }

    /**
     * The baseline of an SWC band {low, high}: their geometric mean, which is the mean of the ln
     * values the band was built around; null without a band.
     */
    public static Double midpoint(double[] band) {
        if (band == null || band.length < 2) return null;
        return Math.sqrt(band[0] * band[1]);
    }

    /** Start of what a group still holds on one of its servers: files older than its retention are gone. */
    public static long groupStartMillis(Context context, EntryKey group, String serverKey) {
        return System.currentTimeMillis() - ServerStatus.getLimits(context, serverKey).retentionDays * 86_400_000L;
    }

    /** Start of what any of the group's servers still holds (the longest retention among them). */
    public static long getCutoffMillis(Context context, EntryKey group) {
        long days = 0;
        for (String serverKey : group.serverNames) {
            days = Math.max(days, ServerStatus.getLimits(context, serverKey).retentionDays);
        }
        if (days == 0) days = new ServerStatus().retentionDays;
        return System.currentTimeMillis() - days * 86_400_000L;
    }
}
