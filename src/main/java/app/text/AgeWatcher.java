package app.text;

import android.text.Editable;
import android.text.TextWatcher;

import org.cydarel.paiesque.logging.LogViewerActivity;

/**
 * Text watcher; the kind picks the reaction after each change. 1: the log viewer's search text
 * becomes the filter and the list reloads. 2: the given runnable runs (the wizard re-checks the
 * age field).
 */
public final class AgeWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public AgeWatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the finished text matters.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the finished text matters.
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 1: {
                LogViewerActivity activity = (LogViewerActivity) target;
                activity.searchQuery = s.toString();
                activity.loadLogs();
                break;
            }
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
