// r2core-stub
// Stand-in for WorkManager's WorkProgress insertion adapter (Room EntityInsertionAdapter), merged
// into app.core.DispatchHolder (kind 0) by the shrinker; DispatchHolder builds it and drops it.
package app.core;

import androidx.room.RoomDatabase;

public class BleHeartRateManager {
    public final RoomDatabase database;
    public final int kind;

    public BleHeartRateManager(RoomDatabase database, boolean unused, int kind) {
        this.database = database;
        this.kind = kind;
    }
}
