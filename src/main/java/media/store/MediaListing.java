package media.store;

import java.util.ArrayList;

/** A list.php reply: the directories of a group that hold files. */
public final class MediaListing {
    public ArrayList<MediaGroup> dirs = new ArrayList<>();
}
