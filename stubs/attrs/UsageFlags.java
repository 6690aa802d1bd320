package attrs;

import dialog.SpeedLimitDialogTask;

import java.util.Set;

/** Stands for kotlin-reflect's JavaTypeAttributes. */
public final class UsageFlags {
    public final SpeedLimitDialogTask usage;
    public final boolean isRaw;
    public final boolean forAnnotationParameter;
    public final Set visited;

    /**
     * defaultsMask is ignored; Kotlin would replace masked arguments with defaults.
     */
    public UsageFlags(SpeedLimitDialogTask usage, boolean isRaw, boolean forAnnotationParameter, Set visited, int defaultsMask) {
        this.usage = usage;
        this.isRaw = isRaw;
        this.forAnnotationParameter = forAnnotationParameter;
        this.visited = visited;
    }
}
