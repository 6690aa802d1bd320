// Stands for androidx.fragment's Fragment as its restore step reads it: the child fragment manager
// (W) and the saved state not yet handed on (j).
package androidx.fragment.app;

import android.os.Bundle;

public class v_2 {
    public final v0_2 W = new v0_2();
    public Bundle j;
}
