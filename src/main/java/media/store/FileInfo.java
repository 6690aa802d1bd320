package media.store;

/** One file in a list.php reply: its name, modification time and size on the server. */
public final class FileInfo {
    public String name;
    public long mtimeMs;
    public long size;
}
