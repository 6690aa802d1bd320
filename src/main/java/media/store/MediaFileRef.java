package media.store;

import app.health.GroupTransfer;

/** One file of a shared device in a member's group directory, and where to download it from. */
public final class MediaFileRef {
    /** Name and server time of the file. */
    public static final class Stamp {
        public final String name;
        /** mtime_ms of list.php */
        public final long timestamp;
        public final long size;

        public Stamp(String name, long timestamp, long size) {
            this.name = name;
            this.timestamp = timestamp;
            this.size = size;
        }
    }

    public final GroupTransfer transfer;
    public final String directory;
    public final Stamp info;

    public MediaFileRef(GroupTransfer transfer, String directory, FileInfo file) {
        this.transfer = transfer;
        this.directory = directory;
        this.info = new Stamp(file.name, file.mtimeMs, file.size);
    }
}
