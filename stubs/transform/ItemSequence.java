package transform;

import java.util.List;

import collect.FixedList;

/** Stands for Media3 EditedMediaItemSequence: the items played one after another. */
public final class ItemSequence {
    public final FixedList items;
    public final int flags;

    public ItemSequence(List items, int flags) {
        this.items = FixedList.copyOf(items);
        this.flags = flags;
    }
}
