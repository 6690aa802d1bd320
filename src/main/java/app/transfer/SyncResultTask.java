/*
 * Finishes a sync on the UI thread. Kinds 0 to 3 read the activity from a SyncCallbacks source,
 * and any other kind treats the source as a ProgressOverlay. Each sync kind hides the progress
 * overlay first. On success it shows a toast, reloads the device spinner and may start a PAI
 * calculation; on failure it only shows a toast.
 */
package app.transfer;

import app.log.AppLogger;

import android.view.View;
import android.widget.Toast;

import app.progress.ProgressOverlay;

import org.cydarel.paiesque.MainActivity;

public final class SyncResultTask implements Runnable {
  public final int kind;
  public final Object source;
  public final boolean success;

  public SyncResultTask(Object source, boolean success, int kind) {
    this.kind = kind;
    this.source = source;
    this.success = success;
  }

  @Override
  public final void run() {
    final boolean ok = this.success;

    switch (this.kind) {
      case 0: {
        MainActivity self = ((SyncCallbacks) this.source).activity;
        self.progressUi.runOnUi(false);

        // Kind 0 starts a calculation right after reloading devices, without checking for a
        // selected device.
        if (ok) {
          Toast.makeText(self, "Data loaded from Health Connect successfully", Toast.LENGTH_SHORT).show();
          self.loadDevicesAndUpdateSpinner();
          self.startPaiCalculation();
        } else {
          Toast.makeText(self, "Failed to load data from Health Connect", Toast.LENGTH_LONG).show();
        }
        break;
      }

      case 1: {
        MainActivity self = ((SyncCallbacks) this.source).activity;
        self.progressUi.runOnUi(false);
        self.swipeRefresh.setRefreshing(false);

        if (ok) {
          Toast.makeText(self, "Data refreshed successfully", Toast.LENGTH_SHORT).show();
          self.loadDevicesAndUpdateSpinner();
          // The refresh path restarts the calculation only when a device is selected.
          if (self.currentDevice != null) {
            self.startPaiCalculation();
          }
        } else {
          Toast.makeText(self, "Failed to refresh data", Toast.LENGTH_LONG).show();
        }
        break;
      }

      case 2: {
        MainActivity self = ((SyncCallbacks) this.source).activity;
        self.progressUi.runOnUi(false);

        if (ok) {
          AppLogger.info("MainActivity", "Sync completed successfully");
          Toast.makeText(self, "Data synced successfully", Toast.LENGTH_SHORT).show();

          // Clearing settingsDialogOpen before reloading lets DeviceSpinnerListener accept spinner
          // selections again.
          self.settingsDialogOpen = false;
          self.loadDevicesAndUpdateSpinner();
          self.startPaiCalculation();

          // The first-run flag is marked only while it is not yet complete, on a successful sync.
          if (!self.appComponents.settingsManager.isFirstRunComplete()) {
            self.appComponents.settingsManager.markFirstRunComplete();
          }
        } else {
          AppLogger.error("MainActivity", "Sync failed - no data");
          Toast.makeText(self, "No heart rate data found in Health Connect", Toast.LENGTH_LONG).show();
        }
        break;
      }

      case 3: {
        MainActivity self = ((SyncCallbacks) this.source).activity;
        self.progressUi.runOnUi(false);

        if (ok) {
          Toast.makeText(self,
                         "Full sync completed successfully.\nRecalculating with new data...",
                         Toast.LENGTH_SHORT).show();

          self.loadDevicesAndUpdateSpinner();

          // Both a selected device and an idle CalculationManager are required, so a calculation
          // already in progress is not started again.
          if (self.currentDevice != null && !app.calculation.CalculationManager.calculationRunning.get()) {
            self.startPaiCalculation();
          }
        } else {
          Toast.makeText(self, "Failed to sync data", Toast.LENGTH_LONG).show();
        }
        break;
      }

      default: {
        ProgressOverlay self = (ProgressOverlay) this.source;
        View progressView = (View) self.progressView;

        if (progressView != null) {
          // The source must be a ProgressOverlay here. Success shows its progress view, and
          // failure removes it from the layout with GONE.
          progressView.setVisibility(ok ? View.VISIBLE : View.GONE);
        }
        break;
      }
    }
  }
}
