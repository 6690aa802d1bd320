/*
 * Immutable holder that pairs two boolean values, both fixed at construction.
 */
package app.csv;

public final class BoolPair {
    public final boolean first;
    public final boolean second;

    public BoolPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
