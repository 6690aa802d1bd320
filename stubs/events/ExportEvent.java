package events;

import player.ExportSession;
import transform.ExportResult;

/** Stands for the Media3 "export completed" listener event. */
public final class ExportEvent {
    public final ExportSession session;
    public final ExportResult result;

    public ExportEvent(ExportSession session, ExportResult result) {
        this.session = session;
        this.result = result;
    }
}
