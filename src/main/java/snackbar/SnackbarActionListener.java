package snackbar;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import org.cydarel.paiesque.ImportActivity;

/**
 * The "Get it" action of the import screen's snackbar. Built with the activity, it opens
 * Gadgetbridge's F-Droid page. Built with a bar and such a listener, it is the action button's
 * click handler: it runs the listener, then dismisses the bar with the action event.
 */
public final class SnackbarActionListener implements View.OnClickListener {
    public static final String GADGETBRIDGE_URL = "https://f-droid.org/packages/nodomain.freeyourgadget.gadgetbridge/";

    public final ImportActivity activity;
    public final ActionSnackbar snackbar;
    public final SnackbarActionListener action;

    public SnackbarActionListener(ImportActivity activity, ActionSnackbar snackbar) {
        this.activity = activity;
        this.snackbar = snackbar;
        this.action = null;
    }

    public SnackbarActionListener(ActionSnackbar snackbar, SnackbarActionListener action) {
        this.activity = null;
        this.snackbar = snackbar;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        if (action != null) {
            action.onClick(view);
            snackbar.dismissWith(BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION);
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GADGETBRIDGE_URL)));
    }
}
