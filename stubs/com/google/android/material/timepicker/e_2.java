// Stands for a Material time picker presenter whose refresh step (m) is posted on the main thread.
package com.google.android.material.timepicker;

public abstract class e_2 {
    public abstract void m();
}
