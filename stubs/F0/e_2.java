/*
 * Only the title, view and two buttons of d reach the dialog here, unlike
 * AlertDialog.Builder.create, which applies every parameter set on it.
 */
package F0;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Stands for androidx.appcompat.app.AlertDialog.Builder: d holds the dialog's parameters (e.b),
 * a() is create().
 */
public final class e_2 {
    public final Context context;
    public final Object d = new e.b();

    public e_2(Context context) {
        this.context = context;
    }

    public AlertDialog a() {
        e.b params = (e.b) d;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(params.d)
                .setView(params.n);
        if (params.g != null) builder.setPositiveButton(params.g, params.h);
        if (params.i != null) builder.setNegativeButton(params.i, params.j);
        return builder.create();
    }
}
