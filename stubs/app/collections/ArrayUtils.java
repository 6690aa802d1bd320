// Stands for Kotlin's ArraysKt.toSet: the array's elements as a set, in array order.
package app.collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static Set toSet(Object[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
