// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Guava RegularImmutableList; k is the empty list.
package k6;

import java.util.Collections;
import java.util.List;

public class h1_2<E> extends n0_2<E> {
    public static final h1_2 k = new h1_2(Collections.emptyList());

    private final List<E> elements;

    public h1_2(List<E> elements) {
        this.elements = Collections.unmodifiableList(elements);
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
