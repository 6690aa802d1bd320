// r2core-stub
// Stand-in for WorkManager's WorkProgressDao_Impl shared statements (Room SharedSQLiteStatement),
// merged into app.core.DispatchHolder (kind 0) by the shrinker: kind 2 deletes one work spec's
// progress, kind 3 deletes all progress rows.
package app.core;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public class DatapointStore extends SharedSQLiteStatement {
    public final int kind;

    public DatapointStore(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        return kind == 2 ? "DELETE from WorkProgress where work_spec_id=?" : "DELETE FROM WorkProgress";
    }
}
