/*
 * Turns two kinds of Bluetooth system broadcasts into work for a BleHeartRateManager, and the
 * constructor's kind chooses which. Kind 0 reads an adapter power change and posts a
 * BleStateRunnable to the manager's worker handler. Any other kind reads a device bond-state
 * change: it logs a readable description, stores the state name in the manager's data store, and
 * may post a follow-up task for the device's GATT. The follow-up is posted only when the device is
 * bonded, still has a GATT in the manager, and its address was still in the pending-bond set.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.log.AppLogger;

/**
 * A device event receiver for the BLE data manager.
 */
public final class BluetoothEventReceiver extends BroadcastReceiver {

  /**
   * Zero makes onReceive treat the intent as an adapter state change; every other value treats it
   * as a bond-state change.
   */
  public final int kind;
  public final BleHeartRateManager manager;

  public BluetoothEventReceiver(BleHeartRateManager manager, int kind) {
    super();
    this.kind = kind;
    this.manager = manager;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {

    switch (kind) {
      case 0:
        Handler handler = this.manager.workerHandler;
        // With Integer.MIN_VALUE as the default, a missing extra matches neither STATE_OFF nor
        // STATE_ON, so nothing is posted; transitional states are ignored the same way.
        int newState = intent.getIntExtra(
            "android.bluetooth.adapter.extra.STATE",
            Integer.MIN_VALUE);

        if (newState
            == BluetoothAdapter.STATE_OFF) {
          AppLogger.info("BleHeartRateManager",
              "Bluetooth turned off – closing all GATT connections");
          // The second argument tells BleStateRunnable which transition happened: 0 here for off,
          // 1 below for on.
          handler.post(new BleStateRunnable(this, 0));
        } else if (newState == BluetoothAdapter.STATE_ON) {
          AppLogger.info("BleHeartRateManager",
              "Bluetooth turned on – reconnecting to previously connected devices");
          handler.post(new BleStateRunnable(this, 1));
        }
        break;
      default:
        BluetoothDevice device = intent.getParcelableExtra(
            "android.bluetooth.device.extra.DEVICE");
        // A broadcast without a device gives no address to log or update, so it is dropped.
        if (device == null) break;

        // A missing bond extra is treated as BOND_NONE.
        int bondState = intent.getIntExtra(
            "android.bluetooth.device.extra.BOND_STATE",
            BluetoothDevice.BOND_NONE);
        String address = device.getAddress();
        // Devices with no stored name are shown by their address instead.
        String name = (String) this.manager.deviceNameByAddress.getOrDefault(address, address);
        // The tag is the last five characters of the address, so "AA:BB:CC:DD:EE:FF" gives
        // "EE:FF".
        String tag = address.length() >= 4 ? address.substring(address.length() - 5) : address;

        String description;
        switch (bondState) {
          case BluetoothDevice.BOND_BONDED:
            description = "bonded – encryption keys exchanged, secure services available";
            break;
          case BluetoothDevice.BOND_BONDING:
            description = "bonding in progress…";
            break;
          case BluetoothDevice.BOND_NONE:
            description = "not bonded – pairing required for encrypted services";
            break;
          default:
            description = "unknown state";
        }
        AppLogger.info("BleHeartRateManager",
            "[" + tag + " | " + name + "] Bond state: "
                + BleHeartRateManager.bondStateName(bondState) + " (" + description + ")");

        manager.dataStore.updateBondState(
            address,
            BleHeartRateManager.bondStateName(bondState));

        if (bondState == BluetoothDevice.BOND_BONDED) {
          BluetoothGatt pendingGatt = (BluetoothGatt) manager.gattByAddress.get(address);
          // remove returns true only while the address is still pending, so a second BONDED
          // broadcast for the same device finds it gone and falls through to the log below.
          if (pendingGatt != null && manager.pendingBonds.remove(address)) {
            manager.workerHandler.post(
                new androidx.emoji2.text.l_2(
                    this, pendingGatt, address, 7));
          } else if (pendingGatt != null) {
            manager.log(address,
                "Bonded, setup already complete – nothing to redo");
          }
        }
        break;
    }
  }
}
