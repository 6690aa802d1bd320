package app.health;

import media.store.FileInfo;
import media.store.MediaType;

/** One file found in a member's directory while scanning a group on a server. */
public final class GroupItem {
    /** Kind of the file and, for a private chat file, its 12-hex pair tag. */
    public static final class Meta {
        public final MediaType topic;
        public final String peerTag;

        public Meta(MediaType topic, String peerTag) {
            this.topic = topic;
            this.peerTag = peerTag;
        }

        /** Reads the kind from a file name, e.g. "dm_0123456789ab_k1.enc" gives DM with tag "0123456789ab". */
        public static Meta parse(String name) {
            if (name.equals(GroupScanner.PROFILE_FILE)) return new Meta(MediaType.PROFILE, null);
            if (name.startsWith("chat_") && name.endsWith(".enc")) return new Meta(MediaType.CHAT, null);
            if (name.matches("^dm_[0-9a-f]{12}_.+\\.enc$")) return new Meta(MediaType.DM, name.substring(3, 15));
            if (name.startsWith("m_") && name.endsWith(".enc")) return new Meta(MediaType.ATTACHMENT, null);
            return new Meta(MediaType.OTHER, null);
        }
    }

    public final GroupTransfer transfer;
    /** the member's directory on the server */
    public final String directory;
    public final FileInfo file;
    public final Meta meta;

    public GroupItem(GroupTransfer transfer, String directory, FileInfo file, Meta meta) {
        this.transfer = transfer;
        this.directory = directory;
        this.file = file;
        this.meta = meta;
    }
}
