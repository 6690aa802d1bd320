/*
 * Exports a date range for each visited group transfer into the shared entries list with the given
 * limit, starting from whichever is later: the cutoff date or the start of the server's retention
 * window for that group.
 */
package app.device;

import android.content.Context;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;

import app.health.GroupTransfer;
import app.health.ServerStatus;
import app.health.Visitor;
import app.time.DateUtils2;

public final class SharingRangeCallback implements Visitor {
    public final Context context;
    public final RecordingRepository store;
    public final ArrayList entries;
    public final LocalDate cutoff;
    public final long limit;

    @Override
    public final void visit(GroupTransfer instance) throws IOException {
        long retention = ServerStatus.getLimits(context, instance.dirName).retentionDays;
        // Retention days become milliseconds at 86,400,000 per day, so 30 days puts the window
        // start 30 days before now, converted to a date.
        LocalDate retentionDate = DateUtils2.toLocalDate(System.currentTimeMillis() - retention * 86400000L);
        // Start no earlier than the server's retention window
        LocalDate date = cutoff.isBefore(retentionDate) ? retentionDate : cutoff;
        // With 30 days of retention, a cutoff ten days back is kept, while a cutoff sixty days
        // back is moved up to thirty days back.
        HeartRateExporter.exportDateRange(store, instance, entries, date, limit);
    }

    public SharingRangeCallback(Context context, RecordingRepository store, ArrayList entries, LocalDate cutoff, long limit) {
        this.context = context;
        this.store = store;
        this.entries = entries;
        this.cutoff = cutoff;
        this.limit = limit;
    }
}
