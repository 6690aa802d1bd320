/*
 * Logs a LiveModeController tick error under the LiveModeController tag when run, typically after
 * being posted to another thread. The kind code picks a branch, but both branches log the same
 * line; the controller reference is stored but not read here.
 */
package app.analysis;

import app.log.AppLogger;

/**
 * Runnable for controller error logging.
 * Each instance captures a controller and the error.
 */
public final class ControllerErrorRunnable implements Runnable {
    public final int kind;
    public final LiveModeController controller;
    public final Exception error;

    public ControllerErrorRunnable(LiveModeController controller, Exception error, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.error = error;
    }

    @Override
    public final void run() {
        // Any kind other than 0 takes the default branch, so the output does not depend on kind.
        switch (kind) {
            case 0:
                {
                    // A null message is concatenated as the text null, so the log line is still
                    // written.
                    String message = error.getMessage();
                    AppLogger.logError("LiveModeController", "Tick controller error: " + message);
                    return;
                }
            default:
                {
                    String message = error.getMessage();
                    AppLogger.logError("LiveModeController", "Tick controller error: " + message);
                    return;
                }
        }
    }
}
