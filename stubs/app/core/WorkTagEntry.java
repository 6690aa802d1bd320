// r2core-stub
// Stand-in for WorkManager's WorkTag entity (tag, work spec id), merged into app.core.ContentHelper
// (kind 0, WorkTagDao_Impl) by the shrinker.
package app.core;

public class WorkTagEntry {
    public final String tag;
    public final String workSpecId;

    public WorkTagEntry(String tag, String workSpecId) {
        this.tag = tag;
        this.workSpecId = workSpecId;
    }
}
