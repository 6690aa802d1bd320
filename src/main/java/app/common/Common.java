/*
 * Exposes one shared e_2 instance, created when the class initializes.
 */
package app.common;

import V1.e_2;

public abstract class Common {

    /**
     * Final, so every caller sees the same reference.
     */
    public static final e_2 helper = new e_2();
}
