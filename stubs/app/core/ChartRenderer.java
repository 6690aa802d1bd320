// r2core-stub
// Stand-in for WorkManager's WorkTag insertion adapter (Room EntityInsertionAdapter), merged into
// app.core.ContentHelper (kind 0, WorkTagDao_Impl) by the shrinker.
package app.core;

import androidx.room.RoomDatabase;

public class ChartRenderer {
    public final RoomDatabase database;
    public final int kind;

    public ChartRenderer(RoomDatabase database, boolean unused, int kind) {
        this.database = database;
        this.kind = kind;
    }

    public void insert(WorkTagEntry entry) {
        database.getOpenHelper().getWritableDatabase().execSQL(
                "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)",
                new Object[]{entry.tag, entry.workSpecId});
    }
}
