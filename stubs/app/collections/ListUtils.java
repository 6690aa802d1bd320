package app.collections;

import java.util.List;

/** Stands for Kotlin's collections single(): the only element of a list. */
public final class ListUtils {
    private ListUtils() {
    }

    public static Object onlyElement(List list) {
        if (list.size() != 1) throw new IllegalArgumentException("List has " + list.size() + " elements.");
        return list.get(0);
    }
}
