package e;

import android.content.DialogInterface;
import android.view.View;

/**
 * Stands for androidx.appcompat.app.AlertController.AlertParams as F0.e_2 (the dialog builder)
 * keeps it: d the title, n the view, g/h the positive button's text and listener, i/j the
 * negative button's.
 */
public final class b {
    public CharSequence d;
    public View n;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public CharSequence i;
    public DialogInterface.OnClickListener j;
}
