package media.store;

import android.content.Context;

import java.util.HashMap;
import java.util.regex.Matcher;

import app.core.LoadResult;
import app.crypto.SignedEnvelope;
import app.csvimport.CollectionFactory;
import app.health.EntryKey;
import app.health.GroupItem;
import app.health.GroupScanner;
import app.health.GroupStore;
import app.health.MemberRecord;
import app.log.AppLogger;
import app.training2.TrainingUtils;

/**
 * Reads the group index of shared devices: for every group, the other members' directories on
 * the group's server are listed (GroupScanner) and their device files (FileNames) gathered into
 * one MediaEntry per member and device hash. Status files are downloaded and checked against the
 * member's signing key. The entries are also kept in CollectionFactory.entriesCache under
 * "ownerId|entryName". Network work: call off the main thread.
 */
public final class MediaIndexLoader {
    private MediaIndexLoader() {
    }

    public static LoadResult loadEntries(Context context) {
        return load(context);
    }

    public static LoadResult load(Context context) {
        LoadResult result = new LoadResult();
        for (EntryKey group : GroupStore.loadGroups(context)) {
            GroupScanner scan = GroupScanner.scan(context, group);
            if (scan.transfers.isEmpty()) continue;
            String ownDir = scan.transfers.get(0).dirPath;
            for (MemberRecord member : scan.members.values()) {
                result.keyMap.put(member.id, member.name);
            }
            // Entries by directory and device hash.
            HashMap<String, MediaEntry> found = new HashMap<>();
            HashMap<String, MediaFileRef> statusFiles = new HashMap<>();
            for (GroupItem item : scan.files) {
                if (item.meta.topic != MediaType.OTHER || item.directory.equals(ownDir)) continue;
                String name = item.file.name;
                Matcher status = FileNames.STATUS_PATTERN.matcher(name);
                Matcher day = FileNames.DAY_PATTERN.matcher(name);
                Matcher session = FileNames.SESSION_PATTERN.matcher(name);
                String hash;
                if (status.matches()) hash = status.group(1);
                else if (day.matches()) hash = day.group(2);
                else if (session.matches()) hash = session.group(2);
                else continue;
                String key = item.directory + "|" + hash;
                MediaEntry entry = found.get(key);
                if (entry == null) {
                    entry = new MediaEntry();
                    entry.groupId = group.key;
                    entry.id = hash;
                    entry.entryName = hash;
                    found.put(key, entry);
                }
                MediaFileRef ref = new MediaFileRef(item.transfer, item.directory, item.file);
                if (status.matches()) statusFiles.put(key, ref);
                else if (day.matches()) entry.itemsByName.put(day.group(1), ref);
                else entry.itemsByDay.put(session.group(3), ref);
            }
            for (HashMap.Entry<String, MediaEntry> e : found.entrySet()) {
                MediaEntry entry = e.getValue();
                MediaFileRef statusRef = statusFiles.get(e.getKey());
                MemberRecord owner = null;
                if (statusRef != null) {
                    byte[] content = statusRef.transfer.download(statusRef.directory, statusRef.info.name);
                    SignedEnvelope envelope = content == null ? null : SignedEnvelope.verify(statusRef.transfer.groupKey.groupKey, content);
                    owner = scan.findSigner(envelope);
                    if (owner != null) {
                        entry.payload = envelope.payload;
                        entry.trackStatus = TrainingUtils.decodeChannelPayload(envelope.payload);
                    }
                }
                if (owner == null) {
                    // Without a verified status the directory's member is the one whose id ends the path.
                    String dir = e.getKey().substring(0, e.getKey().lastIndexOf('|'));
                    owner = scan.members.get(dir.substring(dir.lastIndexOf('/') + 1));
                }
                // Files of a directory with no known member are not shown.
                if (owner == null) continue;
                entry.ownerId = owner.id;
                entry.name = owner.name;
                if (entry.trackStatus != null && entry.trackStatus.title != null && !entry.trackStatus.title.isEmpty()) {
                    entry.entryName = entry.trackStatus.title;
                }
                result.entries.add(entry);
                CollectionFactory.entriesCache.put(entry.ownerId + "|" + entry.entryName, entry);
            }
        }
        AppLogger.debug("MediaIndexLoader", "group index: " + result.entries.size() + " device(s), " + result.keyMap.size() + " member(s)");
        return result;
    }
}
