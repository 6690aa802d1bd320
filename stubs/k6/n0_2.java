// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Guava ImmutableList.
package k6;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class n0_2<E> extends java.util.AbstractList<E> {
    /** The empty list iterator of ImmutableList. */
    public static final d0_2 d = new d0_2();

    /** ImmutableList.copyOf. */
    public static <E> n0_2<E> p(Collection<? extends E> elements) {
        return new h1_2<E>(new ArrayList<E>(elements));
    }
}
