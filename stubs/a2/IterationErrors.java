// Stands for the shrinker's helper that replaced a cast to a removed class: the element is taken
// and the error to throw is returned.
package a2;

import java.util.Iterator;

public final class IterationErrors {
    private IterationErrors() {
    }

    public static RuntimeException fromNext(Iterator it) {
        Object element = it.next();
        return new ClassCastException("unexpected element " + element);
    }
}
