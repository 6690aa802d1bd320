/*
 * Turns clicks in a map settings screen into actions on the AnalysisActivity that owns the
 * fragment, chosen by the action code fixed at construction. Code 0 opens the server editor, code
 * 1 starts the file picker, and any other code shows a repository chooser dialog. Every branch
 * casts owner.listener to AnalysisActivity, so the fragment's listener must be that activity.
 */
package app.analysis;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.view.View;

import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class AnalysisMenuClickListener implements View.OnClickListener {
    public final int action;
    public final MapSettingsFragment owner;

    public AnalysisMenuClickListener(MapSettingsFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        MapSettingsFragment owner = this.owner;
        switch (action) {
            case 0:
                AnalysisActivity activity = (AnalysisActivity) owner.listener;
                activity.mapSettingsController.showServerEditor(null);
                break;
            case 1:
                AnalysisActivity activity2 = (AnalysisActivity) owner.listener;
                com.google.android.material.datepicker.d mbind = activity2.mapSettingsController;
                androidx.activity.result.ActivityResultLauncher launcher = (androidx.activity.result.ActivityResultLauncher) mbind.filePickerLauncher;
                launcher.launch(new String[]{"*/*"});
                break;
            default:
                AnalysisActivity activity3 = (AnalysisActivity) owner.listener;
                activity3.getClass();

                // names and urls are parallel arrays. DialogClickListener receives only urls, so item
                // positions must stay aligned.
                String[] names = {
                        "Mapsforge Mirror (HS Esslingen)",
                        "Kurviger Maps"
                };
                String[] urls = {
                        "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/v5/",
                        "https://download.kurviger.de/maps/"
                };

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity3);
                builder.setTitle("Choose repository");

                DialogClickListener mlist = new DialogClickListener(activity3, 1, urls);
                builder.setItems(names, mlist);

                // A null listener on Cancel only dismisses the dialog.
                builder.setNegativeButton("Cancel", null);
                builder.show();
                break;
        }
    }
}
