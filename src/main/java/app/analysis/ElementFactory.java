/*
 * Turns an int into its decimal string in mode 0, or into a new String array of that length in any
 * other mode.
 */
package app.analysis;

import java.util.function.IntFunction;

public final class ElementFactory implements IntFunction {
    public final int mode;

    public ElementFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(int value) {
        switch (this.mode) {
            case 0:
                return String.valueOf(value);
            case 1:
                // A negative value in these modes makes the array allocation throw.
                return new String[value];
            case 2:
                return new String[value];
            default:
                return new String[value];
        }
    }
}
