package collect;

import java.util.List;

/** Stands for Guava RegularImmutableList. */
public final class RegularFixedList extends FixedList {
    public RegularFixedList(List<Object> elements) {
        super(elements);
    }
}
