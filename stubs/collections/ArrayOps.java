package collections;

import java.util.Collection;
import java.util.Collections;

/** Stands for kotlin.collections.CollectionsKt.addAll(collection, array). */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ArrayOps {
    private ArrayOps() {
    }

    public static boolean addAll(Collection collection, Object[] elements) {
        return Collections.addAll(collection, elements);
    }
}
