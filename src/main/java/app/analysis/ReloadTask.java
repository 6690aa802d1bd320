/*
 * Reloads an analysis session in the background and posts the outcome to the main handler as a
 * ReloadResultTask. With a non-null dao the result comes from createSession(dao); otherwise it is
 * loaded for the device and the from and to dates. Mode 0 posts the result in ReloadResultTask
 * mode 1, which also runs the activity's UI step, and other modes post it quietly in mode 0.
 */
package app.analysis;

import app.core.DeviceDao;
import app.log.AppLogger;

import java.time.LocalDate;

public final class ReloadTask implements Runnable {
    public final int mode;
    public final AnalysisSessionController controller;
    public final DeviceDao dao;
    public final DeviceIdentity device;
    public final LocalDate from;
    public final LocalDate to;

    public ReloadTask(AnalysisSessionController controller, DeviceDao dao, DeviceIdentity device, LocalDate from, LocalDate to, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.dao = dao;
        this.device = device;
        this.from = from;
        this.to = to;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AnalysisResult result;
                try {
                    result = this.dao != null ? this.controller.createSession(this.dao) : this.controller.loadSession(this.device, this.from, this.to);
                } catch (Exception e) {
                    // Any failure is logged and becomes null, which ReloadResultTask ignores, so
                    // the current session stays in place.
                    AppLogger.error("AnalysisSessionController", "reload failed", e);
                    result = null;
                }
                // A result is posted even on failure, so the UI step in ReloadResultTask mode 1
                // still runs.
                this.controller.mainHandler.post(new ReloadResultTask(this.controller, result, 1));
                return;
            }
            default: {
                AnalysisResult result;
                try {
                    result = this.dao != null ? this.controller.createSession(this.dao) : this.controller.loadSession(this.device, this.from, this.to);
                } catch (Exception e) {
                    AppLogger.error("AnalysisSessionController", "reloadQuietly failed", e);
                    result = null;
                }
                this.controller.mainHandler.post(new ReloadResultTask(this.controller, result, 0));
                return;
            }
        }
    }
}
