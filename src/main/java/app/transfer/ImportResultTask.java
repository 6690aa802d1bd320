/*
 * Finishes work on the UI thread with one of two results, picked by constructor. The
 * BackupImporter form refreshes MainActivity after an import, reports the row count with the file
 * name, reloads devices and may start a PAI calculation. The other form passes its result code and
 * payload on unchanged.
 */
package app.transfer;

import app.log.AppLogger;

import android.net.Uri;
import android.widget.Toast;

import app.tasks.BackupImporter;

import org.cydarel.paiesque.MainActivity;

public final class ImportResultTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object data;
  public final int count;

  public ImportResultTask(BackupImporter importer, Uri fileUri, int rowCount) {
    this.kind = 0;
    this.target = importer;
    this.data = fileUri;
    this.count = rowCount;
  }

  public ImportResultTask(j.f job, int resultCode, java.io.Serializable payload) {
    this.kind = 1;
    this.target = job;
    this.count = resultCode;
    this.data = payload;
  }

  @Override
  public final void run() {
    Object obj = this.data;
    int rows = this.count;
    Object job = this.target;

    switch (this.kind) {
      case 0:
        BackupImporter self = (BackupImporter) job;
        MainActivity act = (MainActivity) self.activity;

        act.refreshAfterSync();

        Uri fUri = (Uri) obj;
        String name = fUri.getLastPathSegment();
        // Falls back to "CSV file" when the URI has no last path segment, giving for example
        // "Imported 120 rows from CSV file".
        String fileName = (name != null) ? name : "CSV file";
        Toast
            .makeText(act, "Imported " + rows + " rows from " + fileName,
                      Toast.LENGTH_LONG)
            .show();

        // A calculation starts only after devices load, a device is selected and no calculation is
        // already running. When loading fails, a warning is logged only if no device is selected.
        if (act.loadDevicesAndUpdateSpinner()) {
          if (act.currentDevice != null &&
              !app.calculation.CalculationManager.calculationRunning.get()) {
            act.startPaiCalculation();
          }
        } else {
          if (act.currentDevice == null) {
            AppLogger.warn("MainActivity",
                                    "No devices loaded after CSV import");
          }
        }
        break;
      default:
        ((o0.b) ((j.f) job).c)
            .h(rows, (java.io.Serializable) obj);
        break;
    }
  }
}
