package sleep;

/** The nightly window used for resting HR and HRV: start and end as hour and minute. */
public final class SleepSettings {
    public final int startHour;
    public final int startMinute;
    public final int endHour;
    public final int endMinute;

    public SleepSettings(int startHour, int startMinute, int endHour, int endMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }
}
