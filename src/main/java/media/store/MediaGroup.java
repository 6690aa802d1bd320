package media.store;

import java.util.ArrayList;

/** One directory of a list.php reply ("dir") and its files. */
public final class MediaGroup {
    public String path;
    public ArrayList<FileInfo> files = new ArrayList<>();
}
