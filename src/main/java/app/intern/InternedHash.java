/*
 * Gives each distinct String.hashCode value one shared InternedHash held in a static map, and
 * finds the label of the entry whose id equals that hash.
 */
package app.intern;

import java.util.HashMap;
import java.util.List;

import app.labels.LabeledEntry;

public final class InternedHash {

    public final int hash;
    // One shared instance per string hash code.
    public static final HashMap cache = new HashMap();

    public InternedHash(int hash) {
        this.hash = hash;
    }

    /**
     * Strings with equal hash codes share one instance.
     */
    public static InternedHash forString(String str) {
        int hash = str.hashCode();
        Integer key = hash;
        InternedHash interned = (InternedHash) (cache.get(key));

        if (interned == null) {
            interned = new InternedHash(hash);
            cache.put(hash, interned);
        }

        return interned;
    }

    /**
     * Returns the first matching label; null if none matches or the list is empty.
     */
    public final String findValue(List entries) {
        int size = entries.size();

        for(int index = 0; index < size; ++index) {
            int id = ((LabeledEntry)(entries.get(index))).id;
            if (hash == id) {
                return ((LabeledEntry)(entries.get(index))).label;
            }
        }

        return null;
    }
}
