package com.google.android.material.datepicker;

import app.log.AppLogger;
import app.sharing.SharedRecordingRepository;

/**
 * Not a material class: the app's merged Runnable, a kind and a time. Kind 4 deletes the shared
 * samples older than the earliest retention cutoff of the joined groups (live-sharing refresh,
 * background).
 */
public final class e_2 implements Runnable {
    public final int kind;
    public final long time;
    public final Object target;

    public e_2(int kind, long time, Object target) {
        this.kind = kind;
        this.time = time;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                int removed = ((SharedRecordingRepository) target).deleteSamplesBefore(time);
                AppLogger.verbose("LiveSharingHelper", "pruned " + removed + " expired shared samples");
                return;
            }
        }
    }
}
