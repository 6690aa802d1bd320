package org.cydarel.paiesque;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * For tests: lets the app's background threads and the main looper run until a condition holds.
 * The main looper's clock moves on with real time, so delayed posts (debounces) run too.
 */
public final class Waits {
    private Waits() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app's one-time start-up resets (the last one sets trimp_formula_reset/version). */
    public static void appStarted() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        until(() -> app.getSharedPreferences("trimp_formula_reset", android.content.Context.MODE_PRIVATE).getInt("version", 0) >= 10);
    }

    /** Lets queued work run for a while (for checks that something did not happen). */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
