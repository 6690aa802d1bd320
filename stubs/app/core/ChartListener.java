// r2core-stub
// Stand-in for WorkManager's WorkTagDao_Impl shared delete statement (Room SharedSQLiteStatement),
// merged into app.core.ContentHelper (kind 0) by the shrinker.
package app.core;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class ChartListener extends SharedSQLiteStatement {
    public final int kind;

    public ChartListener(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        return "DELETE FROM worktag WHERE work_spec_id=?";
    }
}
