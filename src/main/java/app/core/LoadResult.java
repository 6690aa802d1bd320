package app.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The group index of shared devices (media.store.MediaIndexLoader): every device found with its
 * files, and every member seen, by member id, with its name.
 */
public final class LoadResult {
    /** media.store.MediaEntry, one per shared device */
    public final ArrayList entries = new ArrayList();
    /** member id to member name, for all members with a readable profile */
    public final HashMap keyMap = new HashMap();
}
