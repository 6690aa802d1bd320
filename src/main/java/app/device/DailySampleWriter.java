/*
 * Visitor that, once handed a GroupTransfer, exports the samples for one date by passing the
 * owner's database, the client, the sample list, the date and the start time to
 * HeartRateExporter.exportDateRange.
 */
package app.device;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;

import app.health.GroupTransfer;
import app.health.Visitor;

public final class DailySampleWriter implements Visitor {
   public final HeartRateExporter owner;
   public final ArrayList samples;
   public final LocalDate date;
   public final long startMillis;

   public DailySampleWriter(HeartRateExporter owner, ArrayList samples, LocalDate date, long startMillis) {
      this.owner = owner;
      this.samples = samples;
      this.date = date;
      this.startMillis = startMillis;
   }

   @Override
   public final void visit(GroupTransfer client) throws IOException {
      long startMillis = this.startMillis;
      // IOExceptions from the export are not caught here and reach whoever dispatched the visit.
      HeartRateExporter.exportDateRange(this.owner.database, client, this.samples, this.date, startMillis);
   }
}
