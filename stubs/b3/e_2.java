// coreA-stub
// Stand-in for ZXing's QR code Version.ECBlocks, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
// recording: the same short name also stands for MaterialAlertDialogBuilder in the dialog code
// (new b3.e_2(context), d = the g.b_2 params, n/q = negative/positive button, f = create,
// s = show). Those members hand on to the real MaterialAlertDialogBuilder.
package b3;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class e_2 {
    public int a;
    public Object d;
    public Context context;

    public e_2() {
    }

    public e_2(Context context) {
        this.context = context;
        this.d = new g.b_2();
    }

    public e_2 n(CharSequence text, DialogInterface.OnClickListener listener) {
        g.b_2 params = (g.b_2) this.d;
        params.i = text;
        params.j = listener;
        return this;
    }

    public e_2 q(CharSequence text, DialogInterface.OnClickListener listener) {
        g.b_2 params = (g.b_2) this.d;
        params.g = text;
        params.h = listener;
        return this;
    }

    public AlertDialog f() {
        g.b_2 params = (g.b_2) this.d;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.context);
        builder.setTitle(params.d);
        if (params.f != null) {
            builder.setMessage(params.f);
        }
        if (params.s != null) {
            builder.setView(params.s);
        }
        if (params.p != null) {
            if (params.t) {
                builder.setSingleChoiceItems(params.p, params.u, params.r);
            } else {
                builder.setItems(params.p, params.r);
            }
        }
        if (params.g != null) {
            builder.setPositiveButton(params.g, params.h);
        }
        if (params.i != null) {
            builder.setNegativeButton(params.i, params.j);
        }
        builder.setCancelable(params.m);
        return builder.create();
    }

    public AlertDialog s() {
        AlertDialog dialog = f();
        dialog.show();
        return dialog;
    }
}
