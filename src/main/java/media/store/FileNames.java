package media.store;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Names of the files a member keeps in its group directory on a sharing server: recording days
 * "yyyyMMdd_<deviceHash>.enc", the running session "yyyyMMdd_<deviceHash>_<sessionId>.enc" (the
 * session id is its start in seconds, base 36), the live status "status_<deviceHash>.enc" and
 * "profile.enc".
 */
public final class FileNames {
    /** The member's profile file (GroupScanner.PROFILE_FILE). */
    public static final Pattern PROFILE_PATTERN = Pattern.compile("^profile\\.enc$");
    /** A recording day of one device: the day and the device hash in groups 1 and 2. */
    public static final Pattern DAY_PATTERN = Pattern.compile("^(\\d{8})_([^_]+)\\.enc$");
    /** The samples of one recording session of one device: day, device hash and session id in groups 1 to 3. */
    public static final Pattern SESSION_PATTERN = Pattern.compile("^(\\d{8})_([^_]+)_([0-9a-z]+)\\.enc$");
    /** The live status of one device: the device hash in group 1. */
    public static final Pattern STATUS_PATTERN = Pattern.compile("^status_([^_]+)\\.enc$");

    private FileNames() {
    }

    /** The local day of the time, e.g. "20240315". */
    public static String formatDay(long timeMs) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(timeMs));
    }

    public static String statusFileName(String deviceHash) {
        return "status_" + deviceHash + ".enc";
    }

    public static String sessionFileName(long sessionStartMs, String deviceHash, String sessionId) {
        return formatDay(sessionStartMs) + "_" + deviceHash + "_" + sessionId + ".enc";
    }
}
