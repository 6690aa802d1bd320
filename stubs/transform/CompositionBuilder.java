package transform;

import collect.FixedList;

/** Stands for Media3 Composition.Builder: the item sequences of an export. */
public final class CompositionBuilder {
    public FixedList sequences;

    public CompositionBuilder copy() {
        CompositionBuilder c = new CompositionBuilder();
        c.sequences = sequences;
        return c;
    }

    public CompositionBuilder build() {
        return this;
    }
}
