// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Guava ImmutableList.Builder: a adds one element, f adds an array, g builds.
package k6;

import java.util.ArrayList;
import java.util.Arrays;

public final class l0_2 {
    private final ArrayList<Object> elements;

    public l0_2(int expectedSize) {
        elements = new ArrayList<>(expectedSize);
    }

    public l0_2 a(Object element) {
        elements.add(element);
        return this;
    }

    public l0_2 f(Object[] more) {
        elements.addAll(Arrays.asList(more));
        return this;
    }

    public n0_2 g() {
        return n0_2.p(elements);
    }
}
