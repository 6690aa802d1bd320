// recording-stub
// Stand-in for androidx.appcompat's AlertController.AlertParams (the shrinker's g.b_2): the
// fields a dialog builder collects before MaterialAlertDialogBuilder makes the dialog
// (see b3.e_2). Only the fields the app code sets.
package g;

import android.content.DialogInterface;
import android.view.View;

public class b_2 {
    /** Title. */
    public CharSequence d;
    /** Message. */
    public CharSequence f;
    /** Positive button text and listener. */
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    /** Negative button text and listener. */
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    /** Cancelable. */
    public boolean m = true;
    /** Single-choice items. */
    public CharSequence[] p;
    /** Item click listener. */
    public DialogInterface.OnClickListener r;
    /** Custom view. */
    public View s;
    /** Items are a single-choice list. */
    public boolean t;
    /** Checked item. */
    public int u = -1;
}
