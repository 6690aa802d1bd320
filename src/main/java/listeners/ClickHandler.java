package listeners;

import org.cydarel.paiesque.ImportActivity;

import android.view.View;

/**
 * Kind 4: the import screen's button, which opens the document picker for the file to import.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final ImportActivity activity;

    public ClickHandler(int kind, ImportActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Any type: exported CSV files come as text/csv, text/plain or application/octet-stream.
        activity.importLauncher.launch(new String[]{"*/*"});
    }
}
