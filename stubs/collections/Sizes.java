package collections;

import java.util.Collection;

/** Stands for kotlin.collections' collectionSizeOrDefault(10). */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Sizes {
    private Sizes() {
    }

    public static int sizeHint(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
