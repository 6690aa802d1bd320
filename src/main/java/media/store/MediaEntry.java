package media.store;

import java.util.TreeMap;

/**
 * One device another member shares in a group, as the group index (MediaIndexLoader) found it:
 * the member's directory holds its status file "status_<id>.enc", its recording days
 * "yyyyMMdd_<id>.enc" and the running session "yyyyMMdd_<id>_<session>.enc" (FileNames).
 */
public final class MediaEntry {
    /** The group (EntryKey.key) the directory belongs to. */
    public String groupId;
    /** The member's id (profile fingerprint); the user_uuid of the shared tables. */
    public String ownerId;
    /** The member's name from its profile. */
    public String name;
    /** The device hash of the file names. */
    public String id;
    /** The device's display name: the status title, or the hash without a status. */
    public String entryName;
    /** The decoded status; null when the device has no readable status file. */
    public TrackStatus trackStatus;
    /** The status file's verified plain bytes; null without a status. */
    public byte[] payload;
    /** Recording days by "yyyyMMdd". */
    public final TreeMap<String, MediaFileRef> itemsByName = new TreeMap<>();
    /** Session files of the running recording by session id (base 36 start seconds, in order). */
    public final TreeMap<String, MediaFileRef> itemsByDay = new TreeMap<>();
}
