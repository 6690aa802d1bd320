package work;

/** Process-wide sharing state; SettingsStore clears it when sharing is switched off. */
public final class DateUtils2 {
    private DateUtils2() {
    }

    /** True while a sharing session is running. */
    public static volatile boolean sharingActive;
}
