/*
 * Serves two setup-wizard callbacks: a toolbar menu click, which asks for confirmation before the
 * setup is skipped, and the result of a document picker for a backup file. The picked file's read
 * permission is made persistable where possible, and its processing is then handed to the
 * activity's executor.
 */
package app.listeners2;

import android.net.Uri;
import android.view.MenuItem;

import org.cydarel.paiesque.onboarding.SetupWizardActivity;

import app.dispatch.DialogActionListener;
import app.dispatch.EventDispatcher;
import app.log.AppLogger;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Handles the backup file picked in the setup wizard and the menu item
 * that skips the setup.
 */
public final class SetupWizardHandler implements ActivityResultCallback<Uri>, Toolbar.OnMenuItemClickListener {
    public final SetupWizardActivity activity;

    public SetupWizardHandler(SetupWizardActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        // Ask for confirmation before skipping the setup.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Skip the setup?");
        builder.setMessage("The recommended settings are kept. You can open the setup "
                + "assistant again from the menu: Support \u2192 Setup assistant.");
        // Skipping is handled through DialogActionListener; the null listener on "Continue setup"
        // only dismisses the dialog.
        builder.setPositiveButton("Skip", new DialogActionListener(2, activity));
        builder.setNegativeButton("Continue setup", null);
        builder.show();
        return true;
    }

    @Override public void onActivityResult(Uri o) {
        Uri uri = o;
        // A cancelled picker (a null Uri) and a missing draft both end here without any work.
        if (uri == null || activity.draft == null) {
            return; // no file picked or no draft
        }
        try {
            // If the grant cannot be made persistable, that is only logged, and the file is still
            // handed on for processing.
            activity.getContentResolver().takePersistableUriPermission(
                    uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            AppLogger.warn("SetupWizard", "No persistable permission for backup file", e);
        }
        activity.executor.execute(new EventDispatcher(activity, 28, uri));
    }
}
