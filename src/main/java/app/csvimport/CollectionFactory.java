/*
 * Function used as a per-kind supplier. For most kinds apply ignores its input and returns a new
 * container: an ArrayList for 0–4, 10 and any unlisted kind, a synchronized list for 6–9, and a
 * HashSet for 11. Kinds 5 and 14 wrap the input string in a BleDevice or GroupKeys. Kinds 12 and
 * 13 turn a DeviceInfo2 or a LocalDate into a string. entriesCache is static, so all instances
 * share it, and apply does not touch it.
 */
package app.csvimport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Function;

import app.crypto.GroupKeys;
import app.device.BleDevice;
import app.device.DeviceInfo2;

/* Creates map values and keys; the kind selects which one. */
public final class CollectionFactory implements Function {
    /**
     * Fixed at construction; any value not matched below, including a negative one, falls through
     * to a plain ArrayList.
     */
    public final int kind;
    /** The last group index's shared devices (media.store.MediaEntry) by "ownerId|entryName". */
    public static final java.util.concurrent.ConcurrentHashMap<String, Object> entriesCache = new java.util.concurrent.ConcurrentHashMap<>();

    public CollectionFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0:
                return new ArrayList();
            case 1:
                return new ArrayList();
            case 2:
                return new ArrayList();
            case 3:
                return new ArrayList();
            case 4:
                return new ArrayList();
            case 5:
                return new BleDevice((String) obj);
            case 6:
                // Kinds 6–9 wrap the list with Collections.synchronizedList, so single add or get
                // calls from several threads are serialized; iteration still needs the caller to
                // lock the list.
                return Collections.synchronizedList(new ArrayList());
            case 7:
                return Collections.synchronizedList(new ArrayList());
            case 8:
                return Collections.synchronizedList(new ArrayList());
            case 9:
                return Collections.synchronizedList(new ArrayList());
            case 10:
                return new ArrayList();
            case 11:
                return new HashSet();
            case 12:
                return ((DeviceInfo2) obj).name;
            case 13:
                // LocalDate.toString yields ISO-8601 text, so equal dates always give equal keys.
                return ((LocalDate) obj).toString();
            case 14:
                return new GroupKeys((String) obj);
            default:
                return new ArrayList();
        }
    }
}
