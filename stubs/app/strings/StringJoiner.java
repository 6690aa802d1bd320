// r2core-stub
// Stand-in for the Kotlin standard library string/collection helpers (String.plus, List.get from the
// end) that the shrinker merged into app.core.DispatchHolder's imports.
package app.strings;

import java.util.List;

public final class StringJoiner {
    private StringJoiner() {
    }

    public static String join(String first, String second) {
        return first + second;
    }

    // position 1 is the last element
    public static Object elementFromEnd(List list, int position) {
        return list.get(list.size() - position);
    }
}
