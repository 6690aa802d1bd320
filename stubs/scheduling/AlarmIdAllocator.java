// Stands for WorkManager's IdGenerator (androidx.work.impl.utils.IdGenerator), whose
// nextAlarmManagerId the shrinker merged into app.trends.BackgroundTask's default kind; only the
// database it reads. No app code builds that kind.
package scheduling;

import androidx.work.impl.WorkDatabase;

public final class AlarmIdAllocator {
    public final WorkDatabase workDatabase;

    public AlarmIdAllocator(WorkDatabase workDatabase) {
        this.workDatabase = workDatabase;
    }
}
