/*
 * Routes AdapterView item-selection events to one of three targets picked by kind. For kind 0 the
 * target is MainActivity. A spinner pick is filtered, mapped to a device key and stored in
 * currentDevice. It is then persisted through SettingsManager and drives the chart's device ID and
 * a new PAI calculation, in that order, so both see the updated currentDevice. Kind 1 unhides the
 * list selection through the target's e field, and any other kind hands the position to the
 * SearchView target.
 */
package app.transfer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import k.n0_2;
import k.y0_2;

import app.log.AppLogger;
import app.profile.SettingsManager;

import org.cydarel.paiesque.MainActivity;

public final class DeviceSpinnerListener
    implements AdapterView.OnItemSelectedListener {
  public final int kind;    // 0 = device spinner, 1 = popup list, other =
                            // search view

  public final Object target;

  public DeviceSpinnerListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  // Empty no-selection handlers, one per kind
  private final void nothingSelectedForDevice(AdapterView parent) {}
  private final void nothingSelectedForPopup(AdapterView parent) {}
  private final void nothingSelectedForSearch(AdapterView parent) {}

  @Override
  public final void onItemSelected(AdapterView parent, View view, int position,
                                   long id) {

    switch (kind) {
    case 0: {
      // Debug logging
      AppLogger.info("MainActivity",
                  "Spinner onItemSelected - position=" + position +
                      ", isSettings=" +
                      ((MainActivity)this.target).settingsDialogOpen);

      // If settings dialog is open, ignore device changes
      if (((MainActivity)this.target).settingsDialogOpen) {
        AppLogger.info("MainActivity",
                    "Blocking device change - settings=" +
                        ((MainActivity)this.target).settingsDialogOpen);
        return;
      }

      // Ignore no selection or a missing device list
      if (position == AdapterView.INVALID_POSITION ||
          ((MainActivity)this.target).deviceNames == null) {
        return;
      }

      // Pull selected string from the adapter
      String rawName =
          (String)((MainActivity)this.target).deviceAdapter.getItem(position);
      // An adapter entry equal to that string resource becomes the key "MERGED_ALL", and any other
      // entry, such as "Watch A", is used as it is. This mapped key is what the equality check
      // below and the toast use.
      String selectedDevice =
          rawName.equals(((MainActivity)this.target).getString(2131820575))
              ? "MERGED_ALL"
              : rawName;
      // Re-selecting the current device returns before the preference write, toast, chart update
      // and recalculation.
      if (selectedDevice.equals(((MainActivity)this.target).currentDevice)) {
        AppLogger.info("MainActivity", "Same device selected, ignoring");
        return;
      }

      AppLogger.info("MainActivity", "User selected device: " + rawName +
                                      " (was: " +
                                      ((MainActivity)this.target).currentDevice +
                                      ")");

      // Record user's explicit selection
      if (rawName.equals(((MainActivity)this.target).getString(2131820575)))
        ((MainActivity)this.target).currentDevice = "MERGED_ALL";
      else
        ((MainActivity)this.target).currentDevice = rawName;

      SettingsManager settingsManager =
          ((MainActivity)this.target).appComponents.settingsManager;
      // The write holds the SettingsManager's monitor, so it does not interleave with other code
      // that synchronizes on the same instance.
      synchronized (settingsManager) {
        settingsManager.putString("device_selection",
                                  ((MainActivity)this.target).currentDevice,
                                  "general");
      }

      // Provide visual feedback
      Toast
          .makeText(((MainActivity)this.target),
                    "Device selected: " + selectedDevice, Toast.LENGTH_SHORT)
          .show();

      // Update the chart's device
      int deviceId =
          ((MainActivity)this.target).getDeviceIdForCurrentDevice();
      AppLogger.info("MainActivity", "New device ID: " + deviceId);
      // The chart is optional: when chartView is null, only the calculation is started.
      if (((MainActivity)this.target).chartView != null) {
        ((MainActivity)this.target).chartView.setDeviceId(deviceId);
      }

      // Kick off PAI calculation for the chosen device
      ((MainActivity)this.target).startPaiCalculation();
      break;
    }

    case 1: {
      if (position == AdapterView.INVALID_POSITION)
        return;
      // Show the list selection once an item is selected
      n0_2 listPopupWindow = ((y0_2)target).e;
      if (listPopupWindow != null)
        listPopupWindow.setListSelectionHidden(false);
      break;
    }
    default:
      ((SearchView)this.target)
          .p(position);
      break;
    }
  }

  @Override
  public final void onNothingSelected(AdapterView parent) {
    // No kind reacts to an empty selection, so the state stored by the last pick stays in place.
    int currentKind = kind;
  }
}
