// coreA-stub
// Stand-in for a shrinker-merged holder of AppCompat EditText and window-insets helpers, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.tasks;

public class BackupImporter {
    public Object window;

    public BackupImporter(android.widget.EditText p0) {
    }

    public BackupImporter(android.view.WindowInsetsController p0, Object p1) {
    }

}
