/*
 * Handles a dialog button press for MainActivity. Kind 0 restarts loading from Health Connect. Any
 * other kind reloads the device spinner only if the local paiesque.db database file already
 * exists, so nothing is loaded when there is no local data.
 */
package app.transfer;

import android.content.DialogInterface;

import org.cydarel.paiesque.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final MainActivity activity;

  public DialogClickListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    MainActivity act = this.activity;

    switch (this.kind) {
      case 0:
        act.initializeFromHealthConnect();
        break;
      default:
        if (act.getDatabasePath("paiesque.db").exists()) {
          act.loadDevicesAndUpdateSpinner();
        }
        break;
    }
  }
}
