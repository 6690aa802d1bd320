/*
 * Pairs a raw ArrayList with a String label; both references are fixed at construction.
 */
package util.pair;

import java.util.ArrayList;

public final class ListWithLabel {


    public final ArrayList items;
    public final String label;

    public ListWithLabel(ArrayList items, String label) {
        this.items = items;
        this.label = label;
    }
}
