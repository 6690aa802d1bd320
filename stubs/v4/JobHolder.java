package v4;

import androidx.work.impl.WorkDatabase;

/** Stands for WorkManager's IdGenerator, which hands out job-scheduler ids from its database. */
public final class JobHolder {
    public final WorkDatabase database;

    public JobHolder(WorkDatabase database) {
        this.database = database;
    }
}
