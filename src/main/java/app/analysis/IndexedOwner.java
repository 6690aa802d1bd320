/*
 * Immutable holder: both fields are final and set only by the constructor, which takes the owner
 * first.
 */
package app.analysis;

/**
 * Pairs a RangeCalendarDialogFragment with an index.
 */
public final class IndexedOwner {

    public final int             index;
    public final RangeCalendarDialogFragment owner;

    public IndexedOwner(RangeCalendarDialogFragment owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
