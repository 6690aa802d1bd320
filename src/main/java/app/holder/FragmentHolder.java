package app.holder;

/**
 * Names the owner of a service binding (StreamHolder): kind 12 an AnalysisActivity binding
 * RecordingService, kind 13 a MapSettingsFragment binding MapDownloadService.
 */
public final class FragmentHolder {
    public final int kind;
    public final Object target;

    public FragmentHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
