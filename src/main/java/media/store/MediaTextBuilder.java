package media.store;

import java.nio.charset.StandardCharsets;

import app.crypto.SignedEnvelope;
import app.log.AppLogger;

/** Reads the running session of a shared device (MediaEntry.itemsByDay) as one CSV text. */
public final class MediaTextBuilder {
    private MediaTextBuilder() {
    }

    /** The newest server time of the session files; 0 without any. */
    public static long latestTime(MediaEntry entry) {
        long latest = 0L;
        for (MediaFileRef ref : entry.itemsByDay.values()) {
            latest = Math.max(latest, ref.info.timestamp);
        }
        return latest;
    }

    /**
     * The session files downloaded, verified with the group key and joined in session order, the
     * header line only once. Null for a missing entry or when no file could be read.
     */
    public static String buildText(MediaEntry entry) {
        if (entry == null) return null;
        StringBuilder text = new StringBuilder();
        for (MediaFileRef ref : entry.itemsByDay.values()) {
            byte[] content = ref.transfer.download(ref.directory, ref.info.name);
            if (content == null) continue;
            SignedEnvelope envelope;
            try {
                envelope = SignedEnvelope.verify(ref.transfer.groupKey.groupKey, content);
            } catch (Exception e) {
                AppLogger.warn("MediaTextBuilder", "session file unreadable: " + ref.info.name);
                continue;
            }
            if (envelope == null) continue;
            String csv = new String(envelope.payload, StandardCharsets.UTF_8);
            if (text.length() > 0) {
                // Later files repeat the header; only their rows are added.
                int firstBreak = csv.indexOf('\n');
                csv = firstBreak < 0 ? "" : csv.substring(firstBreak + 1);
            }
            text.append(csv);
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') text.append('\n');
        }
        return text.length() == 0 ? null : text.toString();
    }
}
