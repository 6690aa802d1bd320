package collect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stands for Guava ImmutableList as Media3 uses it. */
public class FixedList {
    public final List<Object> elements;

    protected FixedList(List<Object> elements) {
        this.elements = elements;
    }

    public static FixedList copyOf(List items) {
        return new RegularFixedList(Collections.unmodifiableList(new ArrayList<Object>(items)));
    }

    public Object get(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }
}
