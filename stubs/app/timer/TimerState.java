package app.timer;

/** Stands for a zxing-android-embedded camera/scanner class (shrunk name) that the library part merged into app.camera uses; nothing in the app builds that part. Here: InactivityTimer's state: on battery, running, its handler and its finish task. */
public abstract class TimerState {
    public boolean enabled;
    public boolean running;
    public Object handler;
    public Object task;
}
