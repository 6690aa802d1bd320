package collections;

import java.util.Collection;
import java.util.List;

/** Stands for kotlin.collections.CollectionsKt helpers. */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class IterableOps {
    private IterableOps() {
    }

    /** The only element, or null when the list is empty or holds several. */
    public static Object onlyOrNull(List list) {
        return list.size() == 1 ? list.get(0) : null;
    }

    public static boolean containsElement(Collection collection, Object element) {
        return collection.contains(element);
    }
}
