// Stands for Guava's Iterables.concat: the elements of each iterable in turn.
package k6;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Unlike Guava's Iterables.concat, null parts go unchecked until reached, and remove is
 * unsupported.
 */
public final class InfoPanel implements Iterable {
    public final Iterable[] parts;

    public InfoPanel(Iterable[] parts) {
        this.parts = parts;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            int index;
            Iterator current = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                while (!current.hasNext() && index < parts.length) {
                    current = parts[index++].iterator();
                }
                return current.hasNext();
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                return current.next();
            }
        };
    }
}
