/*
 * Unlike kotlin-reflect's SmartList, set and remove throw here.
 */
package lists;

import java.util.AbstractList;
import java.util.ArrayList;

/** Stands for kotlin-reflect's SmartList (its size is a public field there). */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class CompactList extends AbstractList {
    private final ArrayList items = new ArrayList();
    public int size;

    @Override
    public boolean add(Object element) {
        items.add(element);
        size = items.size();
        return true;
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return size;
    }
}
