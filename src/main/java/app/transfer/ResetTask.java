/*
 * Reports the end of a reset on the UI thread after refreshing MainActivity, with a toast picked
 * by kind and the success flag. For the default kind, a success also clears the trimp, rhr and hrv
 * timestamps for every device ID in calculation_tracker and for device -1. It then reloads devices
 * and restarts the PAI calculation if a device is selected.
 */
package app.transfer;

import app.log.AppLogger;

import android.widget.Toast;

import java.util.ArrayList;

import org.cydarel.paiesque.MainActivity;

public final class ResetTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final boolean enabled;

  public ResetTask(MainActivity activity, boolean enabled, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.enabled = enabled;
  }

  @Override
  public final void run() {
    boolean on = this.enabled;
    MainActivity act = this.activity;

    switch (this.kind) {
      case 0:
        act.refreshAfterSync();
        if (on) {
          Toast.makeText(act, 2131820858, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(act, 2131820857, Toast.LENGTH_LONG).show();
        }
        break;
      default:
        act.refreshAfterSync();
        if (on) {
          Toast.makeText(act, 2131820860, Toast.LENGTH_LONG).show();

          app.data.HealthRepository repo = act.appComponents.repositoryProvider.getHealthRepository();
          if (repo == null) {
            AppLogger.error("MainActivity", "Cannot reset timestamps - repository not available");
          } else {
            ArrayList<Integer> devices = new ArrayList<>();
            // A failed query is logged, and the loop below works on whatever IDs were read,
            // possibly none, so device -1 is still reset.
            try {
              try (android.database.Cursor cur =
                       repo.db.rawQuery("SELECT DISTINCT device_id FROM calculation_tracker", null)) {
                while (cur.moveToNext()) {
                  devices.add(cur.getInt(0));
                }
              }
            } catch (Exception e) {
              AppLogger.error("TimestampRepository", "Error getting all device IDs", e);
            }

            // With tracker IDs 1 and 2, this makes six resets, plus three for -1, and logs "for 2
            // devices".
            for (int devId : devices) {
              repo.resetTimestamp("trimp", devId);
              repo.resetTimestamp("rhr", devId);
              repo.resetTimestamp("hrv", devId);
            }
            repo.resetTimestamp("trimp", -1);
            repo.resetTimestamp("rhr", -1);
            repo.resetTimestamp("hrv", -1);
            AppLogger.info("MainActivity",
                "Reset all timestamps for " + devices.size() + " devices and merged device");
          }

          // Devices reload and the calculation restarts even when the repository was unavailable.
          act.loadDevicesAndUpdateSpinner();
          if (act.currentDevice != null) {
            act.startPaiCalculation();
          }

        } else {
          Toast.makeText(act, 2131820859, Toast.LENGTH_LONG).show();
        }
        break;
    }
  }
}
