package collect;

import java.util.ArrayList;

/** Stands for Guava ImmutableList.Builder. */
public final class FixedListBuilder {
    public final ArrayList<Object> items = new ArrayList<>();

    public FixedListBuilder addAll(FixedList list) {
        items.addAll(list.elements);
        return this;
    }

    public RegularFixedList build() {
        return (RegularFixedList) FixedList.copyOf(items);
    }
}
