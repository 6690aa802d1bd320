/*
 * Runs one of three steps on a DailyScore, chosen by kind. Kind 0 finishes at once when nothing is
 * pending, by flushing the marker and resetting DailyTrimp, and otherwise only sets closing. Kind
 * 1 closes the handle if present and drops pending work. Other kinds increment count and then call
 * flushPending.
 */
package app.task;

import app.control.StopException;
import app.runtime.CloseHandle;
import app.runtime.TaskException;

public final class ShutdownTask implements TickDeliveryTask {
    public final int kind;
    public final DailyScore owner;

    public ShutdownTask(DailyScore owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() throws TaskException, StopException {
        switch (this.kind) {
        case 0: {
            DailyScore dailyScore = this.owner;
            if (dailyScore.pending.isEmpty()) {
                DailyMarker marker = dailyScore.marker;
                marker.flush();
                DailyTrimp.reset();
            } else {
                dailyScore.closing = true;
            }
            break;
        }
        case 1: {
            DailyScore dailyScore = this.owner;
            CloseHandle handle = dailyScore.handle;
            if (handle != null) {
                handle.close();
            }
            // pending is cleared even when no handle was set.
            dailyScore.pending.clear();
            break;
        }
        default: {
            DailyScore dailyScore = this.owner;
            ++dailyScore.count;
            dailyScore.flushPending();
        }
        }
    }
}
