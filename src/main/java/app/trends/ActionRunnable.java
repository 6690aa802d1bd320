/*
 * Packs several unrelated deferred jobs into one Runnable: `kind` picks a branch in run(), and
 * each branch casts `target`, `payload`, `deviceId` and `extra` to the types it needs. Kinds 0 and
 * 1 first advance a stored processed timestamp, then recompute acute means, baselines and SWC
 * bands for daily HRV or resting heart rate and write them back one row per date. Kind 2 asks the
 * BLE manager to reconnect, kind 3 matches a scanned address against known devices, and kinds 4 to
 * 6 apply a selection to dialogs, device labels or a spinner. Any other kind rebuilds the server
 * settings list. A caller must pass objects of the types its branch casts to, or run() throws
 * ClassCastException.
 */
package app.trends;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import app.chart.ActionClickListener;
import androidx.emoji2.text.n_2;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import core.BaselineCalculator;
import app.health.ServerConfig;
import app.device.BleGattCallback;
import app.device.CheckChangeListener;
import app.device.DeviceInfo2;
import app.device.UiUpdateTask;
import app.analysis.AnalysisActivityListener;
import app.chart2.ChartController;
import app.log.AppLogger;
import app.core.SettingsStore;
import repository.DailyMetricRepository;
import app.server.ServerSettingsPresenter;
import trend.AcuteMeanCalculator;
import app.time.DateUtils2;
import ui.LabResultsSwitch;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.R;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.settings.ServerConfigClickListener;
import org.cydarel.paiesque.settings.ServerPresenterClickListener;

import app.ui.ChartView;

/**
 * Runs one of several deferred actions, chosen by {@code kind}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Values 0 to 6 reach their own branches; every other value, including the 7 set by the first
     * constructor, runs the default server-list branch.
     */
    public final int kind; // selects the action to run

    // Captured state; which fields are used depends on the kind
    public final Object target;                // object the action works on
    public final Object payload;               // generic captured object (list, array, ...)
    /**
     * Despite its name this holds the GATT status in kind 2, the RSSI in kind 3, an array index in
     * kind 4, a list position in kinds 5 and 6, and a server count in the default branch.
     */
    public final int deviceId;                 // numeric capture (id, position, index, status, ...)
    public final Object extra;                 // second captured object

    /**
     * Always produces kind 7, so run() takes the default branch; the count is stored in deviceId,
     * and the list and address array go where that branch reads them.
     */
    public ActionRunnable(ServerSettingsPresenter outer, int count, ArrayList serverConfigList, String[] addresses) {
        this.kind = 7;
        this.target = outer;
        this.deviceId = count;
        this.payload = serverConfigList;
        this.extra = addresses;
    }

    /**
     * General form whose payload must be Serializable; the argument order is target, payload,
     * deviceId, extra, kind.
     */
    public ActionRunnable(Object target, Serializable payload, int deviceId, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.deviceId = deviceId;
        this.extra = extra;
    }

    /**
     * Same fields as the constructor above, but extra is typed String, which fits kinds 2 and 3
     * because both cast extra to String.
     */
    public ActionRunnable(Object target, Object payload, String extra, int deviceId, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        // Every case ends in return, so no branch falls through into the next.
        switch (kind) {
            case 0: { // recalculates HRV trends
                DataManager outer = (DataManager) target;
                int[] rowsAffected = (int[]) payload;
                int deviceId = this.deviceId;
                ProcessingState state = (ProcessingState) extra;

                // Only element 0 is read. When it is positive, the stored "hrv" timestamp moves up
                // to the device's newest HRV timestamp, and a result of 0 or less leaves it alone.
                if (rowsAffected[0] > 0) {
                    DataManager repo = ((PaiesqueDbManager) outer.helper).getTimestampRepository();
                    long newMaxTs = repo.getMaxHrvTimestamp(deviceId);
                    if (newMaxTs > 0) {
                        repo.updateTimestamp(deviceId, newMaxTs, "hrv");
                    }
                }

                // The read here and the writes below both lock state.trimpRepository, so code that
                // synchronizes on the same repository cannot interleave with either step.
                DailyMetricRepository hrvRepository = state.trimpRepository;
                TreeMap<LocalDate, Double> hrvValues;
                synchronized (hrvRepository) {
                    hrvValues = new TreeMap<>();
                    String[] args = {String.valueOf(deviceId)};
                    AppLogger.debug("DailyHrvRepository", "loadHistoricalHRV: deviceId=" + deviceId);
                    Cursor cursor = null;
                    try {
                        // Rows come back in date order, and the TreeMap keeps dates ascending
                        // anyway, so the window calculations below see them in time order.
                        cursor = hrvRepository.database.rawQuery(
                                "SELECT LOCAL_DATE, HRV_AVG FROM daily_hrv WHERE DEVICE_ID = ?  ORDER BY LOCAL_DATE",
                                args);
                        while (cursor.moveToNext()) {
                            // LOCAL_DATE is stored as yyyyMMdd
                            int localDate = cursor.getInt(0);
                            double hrv = cursor.getDouble(1);
                            // The stored integer splits as year = value / 10000, month = value %
                            // 10000 / 100, day = value % 100. An impossible date makes
                            // LocalDate.of throw, which the catch below logs, keeping the entries
                            // read before it.
                            hrvValues.put(LocalDate.of(localDate / 10000, localDate % 10000 / 100, localDate % 100),
                                    hrv);
                        }
                        AppLogger.debug("DailyHrvRepository",
                                "Loaded " + hrvValues.size() + " HRV values for device: " + deviceId);
                    } catch (Exception e) {
                        AppLogger.exception("DailyHrvRepository",
                                "Error loading historical HRV for device: " + deviceId, e);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                AppLogger.exception("DailyHrvRepository", "Error closing cursor", e);
                            }
                        }
                    }
                }

                // Both window lengths, in days, are read from the settings on every run, so a
                // changed setting takes effect on the next recalculation.
                int acuteWindow = ((SettingsStore) outer.delegate).getAcuteWindowDays();
                int baselineWindow = ((SettingsStore) outer.delegate).getBaselineWindowDays();
                DailyMetricRepository trendRepository = state.trimpRepository;
                // An empty map means no UPDATE runs and no "recalculated" message is logged.
                if (!hrvValues.isEmpty()) {
                    HashMap acuteMeans = AcuteMeanCalculator.computeAcuteMeans(hrvValues, acuteWindow, true);
                    HashMap swcBands = BaselineCalculator.computeSwcBands(hrvValues, baselineWindow);
                    for (LocalDate date : hrvValues.keySet()) {
                        // Either map may have no entry for a date. In that case the missing value
                        // is bound as NULL for that row, and the loop does not stop.
                        double[] bands = (double[]) swcBands.get(date);
                        Double acuteMean = (Double) acuteMeans.get(date);
                        Double baseline = DateUtils2.midpoint(bands);
                        // The lock is taken once per date, so other users of the repository can
                        // run between row updates. A null database skips only that date (continue)
                        // and the loop moves on.
                        synchronized (trendRepository) {
                            if (trendRepository.database == null) {
                                AppLogger.error("DailyHrvRepository", "updateHrvTrendData: Database not initialized");
                                continue;
                            }
                            // Re-encodes the date into the same yyyyMMdd integer that was decoded
                            // above, so the WHERE clause matches the stored LOCAL_DATE.
                            int localDate = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                            SQLiteStatement statement = null;
                            try {
                                // The statement is compiled for each date and closed in finally.
                                // An UPDATE changes only rows that already exist, so a date
                                // without a row writes nothing.
                                statement = trendRepository.database.compileStatement("UPDATE daily_hrv SET HRV_ACUTE_MEAN = ?, HRV_BASELINE = ?, HRV_SWC_LOW = ?, HRV_SWC_HIGH = ? WHERE DEVICE_ID = ? AND LOCAL_DATE = ?");
                                if (acuteMean == null) {
                                    statement.bindNull(1);
                                } else {
                                    statement.bindDouble(1, acuteMean);
                                }
                                if (baseline == null) {
                                    statement.bindNull(2);
                                } else {
                                    statement.bindDouble(2, baseline);
                                }
                                // bands[0] becomes the low SWC bound and bands[1] the high one, so
                                // a non-null array needs at least two elements.
                                if (bands != null) {
                                    statement.bindDouble(3, bands[0]);
                                    statement.bindDouble(4, bands[1]);
                                } else {
                                    statement.bindNull(3);
                                    statement.bindNull(4);
                                }
                                statement.bindLong(5, deviceId);
                                statement.bindLong(6, localDate);
                                statement.executeUpdateDelete();
                            } catch (Exception e) {
                                AppLogger.exception("DailyHrvRepository",
                                        String.format("Error updating HRV trend for device=%d, date=%s",
                                                deviceId, date), e);
                            } finally {
                                if (statement != null) {
                                    try {
                                        statement.close();
                                    } catch (Exception e) {
                                        AppLogger.exception("DailyHrvRepository", "Error closing statement", e);
                                    }
                                }
                            }
                        }
                    }
                    AppLogger.debug("RecoveryTrendCalculator", "HRV trends recalculated for device " + deviceId);
                }
                return;
            }
            case 1: { // recalculates resting heart rate trends
                DataManager outer = (DataManager) target;
                int[] rowsAffected = (int[]) payload;
                int deviceId = this.deviceId;
                DeviceSyncSettings state = (DeviceSyncSettings) extra;

                // Same timestamp step as the HRV branch, but the newest heart-rate sample
                // timestamp is stored under "rhr".
                if (rowsAffected[0] > 0) {
                    DataManager repo = ((PaiesqueDbManager) outer.helper).getTimestampRepository();
                    long newMaxTs = repo.getMaxHeartRateTimestamp(deviceId);
                    if (newMaxTs > 0) {
                        repo.updateTimestamp(deviceId, newMaxTs, "rhr");
                    }
                }

                // Daily resting heart rates are loaded through the repository and converted to a
                // date-ordered map of doubles before the same trend calculation runs.
                TreeMap<LocalDate, Double> rhrValues = AcuteMeanCalculator.toDoubles(state.trimpRepository.loadDailyRhr(deviceId));

                int acuteWindow = ((SettingsStore) outer.delegate).getAcuteWindowDays();
                int baselineWindow = ((SettingsStore) outer.delegate).getBaselineWindowDays();
                DailyMetricRepository trendRepository = state.trimpRepository;
                if (!rhrValues.isEmpty()) {
                    // The third argument is false here, whereas the HRV branch passes true;
                    // everything else matches that branch.
                    HashMap acuteMeans = AcuteMeanCalculator.computeAcuteMeans(rhrValues, acuteWindow, false);
                    HashMap swcBands = BaselineCalculator.computeSwcBands(rhrValues, baselineWindow);
                    for (LocalDate date : rhrValues.keySet()) {
                        double[] bands = (double[]) swcBands.get(date);
                        Double acuteMean = (Double) acuteMeans.get(date);
                        Double baseline = DateUtils2.midpoint(bands);
                        synchronized (trendRepository) {
                            if (trendRepository.database == null) {
                                AppLogger.error("RhrRepository", "Database not initialized");
                                continue;
                            }
                            int localDate = date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
                            SQLiteStatement statement = null;
                            try {
                                // Same column layout as the HRV update, written to daily_rhr. The
                                // error log below does not include the date.
                                statement = trendRepository.database.compileStatement("UPDATE daily_rhr SET RHR_ACUTE_MEAN = ?, RHR_BASELINE = ?, RHR_SWC_LOW = ?, RHR_SWC_HIGH = ? WHERE DEVICE_ID = ? AND LOCAL_DATE = ?");
                                if (acuteMean == null) {
                                    statement.bindNull(1);
                                } else {
                                    statement.bindDouble(1, acuteMean);
                                }
                                if (baseline == null) {
                                    statement.bindNull(2);
                                } else {
                                    statement.bindDouble(2, baseline);
                                }
                                if (bands != null) {
                                    statement.bindDouble(3, bands[0]);
                                    statement.bindDouble(4, bands[1]);
                                } else {
                                    statement.bindNull(3);
                                    statement.bindNull(4);
                                }
                                statement.bindLong(5, deviceId);
                                statement.bindLong(6, localDate);
                                statement.executeUpdateDelete();
                            } catch (Exception e) {
                                AppLogger.exception("RhrRepository", "Error updating RHR trend", e);
                            } finally {
                                if (statement != null) {
                                    try {
                                        statement.close();
                                    } catch (Exception e) {
                                        AppLogger.exception("RhrRepository", "Error closing statement", e);
                                    }
                                }
                            }
                        }
                    }
                    AppLogger.debug("RecoveryTrendCalculator", "RHR trends recalculated for device " + deviceId);
                }
                return;
            }
            case 2: { // reports a failed service discovery
                BleGattCallback outer = (BleGattCallback) target;
                BluetoothGatt gatt = (BluetoothGatt) payload;
                String message = (String) extra;
                int status = this.deviceId;

                // The reconnect reason text carries the raw status taken from deviceId, and the
                // message from extra is passed along unchanged.
                outer.manager.reconnect(gatt, message, "service discovery failed, status=" + status);
                return;
            }
            case 3: { // updates the UI for a found device
                RecordingActivity outer = (RecordingActivity) target;
                String deviceAddress = (String) payload;
                String deviceName = (String) extra;
                // The RSSI travels in the int field.
                int rssi = this.deviceId;

                boolean clientMode = false;
                // The address match uses String.equals, so it is exact and case-sensitive. Any
                // known device with the same address sets clientMode. BleScanCallback passes the
                // name first, so deviceName holds the address here.
                for (Object device2 : outer.repository.getAllDevices()) {
                    if (deviceName.equals(((DeviceInfo2) device2).bleAddress)) {
                        clientMode = true;
                        break;
                    }
                }

                // The view work is posted with runOnUiThread. Given the swap noted above,
                // UiUpdateTask receives the address as its second argument and the name as its
                // third.
                outer.runOnUiThread(new UiUpdateTask(outer, deviceName, deviceAddress, rssi, clientMode));
                return;
            }
            case 4: { // applies the chosen interval
                RecordingActivity outer = (RecordingActivity) target;
                int[] pos = (int[]) payload;
                int which = this.deviceId;
                DialogInterface dialog = (DialogInterface) extra;

                // Shows the entry of pos chosen by the clicked index; for example, which = 2 with
                // pos {5, 10, 30} shows "Every 30s". An index past the array end throws before the
                // dialog is dismissed.
                outer.sampleIntervalButton.setText("Every " + pos[which] + "s");
                dialog.dismiss();
                return;
            }
            case 5: { // updates the selected device
                MainActivity outer = (MainActivity) target;
                int pos = this.deviceId;
                String newDisplayName = (String) payload;
                Runnable callback = (Runnable) extra;

                if (outer.deviceButtonHelper != null) {
                    // The "MERGED_ALL" marker is replaced with the localized merged label; any
                    // other name is shown as given.
                    String currentDeviceLabel = "MERGED_ALL".equals(newDisplayName) ?
                            outer.getString(R.string.all_devices_merged) : newDisplayName;

                    // Works on a copy so outer.deviceList is left unchanged. remove() drops only
                    // the first matching header, and the header moves to the front only if it was
                    // present.
                    ArrayList<String> updatedDeviceList = new ArrayList<>(outer.deviceList);
                    String mergedHeader = outer.getString(R.string.all_devices_merged);
                    if (updatedDeviceList.remove(mergedHeader)) {
                        updatedDeviceList.add(0, mergedHeader);
                    }

                    DataManager manager = outer.deviceButtonHelper;
                    // The manager gets its own copy of the reordered list, and the label string is
                    // stored in the field as it stands before setDeviceLabel runs.
                    manager.recordingRepository = new ArrayList<>(updatedDeviceList);
                    manager.dbExecutor = currentDeviceLabel;
                    manager.setDeviceLabel(currentDeviceLabel);

                    ChartController chart = outer.chartView;
                    // The chart reloads only when the position really changes, so selecting the
                    // current row again fetches nothing.
                    if (chart != null && chart.selectedRow != pos) {
                        chart.selectedRow = pos;
                        chart.requestData();
                    }
                }

                // The callback runs even when deviceButtonHelper is null, so callers are notified
                // either way.
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            case 6: { // fills the device spinner
                ChartView outer = (ChartView) target;
                ArrayList displayDevices = (ArrayList) payload;
                int initialPos = this.deviceId;
                DeviceInfo2 initialDevice = (DeviceInfo2) extra;

                // items is replaced before the adapter is refilled from it, so the adapter and
                // items hold the same entries afterwards.
                outer.items = displayDevices;

                // Update adapter
                ((ArrayAdapter) outer.store).clear();
                ((ArrayAdapter) outer.store).addAll((ArrayList) outer.items);
                ((ArrayAdapter) outer.store).notifyDataSetChanged();

                // Enable/disable spinner
                Spinner spinner = (Spinner) outer.target;
                // An empty list leaves the spinner disabled.
                spinner.setEnabled(!((ArrayList) outer.items).isEmpty());

                // Select initial device (temporarily remove listener to avoid triggering selection event)
                if (initialPos >= 0 && initialPos < ((ArrayList) outer.items).size()) {
                    AdapterView.OnItemSelectedListener originalListener = spinner.getOnItemSelectedListener();
                    spinner.setOnItemSelectedListener(null);
                    spinner.setSelection(initialPos);
                    // The listener is restored right away, so later user picks still reach it.
                    spinner.setOnItemSelectedListener(originalListener);
                }

                // Because the listener was detached during setSelection, it never sees the initial
                // pick. The initial device is passed directly to the analysis activity, with the
                // two null arguments.
                if (initialDevice != null) {
                    AnalysisActivityListener listener = (AnalysisActivityListener) outer.callback;
                    if (listener != null) {
                        AnalysisActivity activity = listener.activity;
                        activity.applyTrackLocation(initialDevice, null, null);
                    }
                }
                return;
            }
            default: { // builds the server list
                ServerSettingsPresenter outer = (ServerSettingsPresenter) target;
                int count = this.deviceId;
                ArrayList list = (ArrayList) payload;
                String[] addresses = (String[]) extra;

                n_2 ui = (n_2) outer.textFactory;
                ViewGroup container = (LinearLayout) outer.container;

                Activity host = (AppCompatActivity) outer.activity;
                // Returns before touching any view when the host activity is finishing or
                // destroyed.
                if (host.isFinishing() || host.isDestroyed()) {
                    return;
                }

                // Clears the old views first, so running this again rebuilds the list instead of
                // adding a second copy.
                container.removeAllViews();
                // The multi-server layout is used when the passed count exceeds one or multiMode
                // is on; otherwise the single-server layout follows.
                if (count > 1 || outer.multiMode) {
                    container.addView(ui.l("Servers"));
                    container.addView(ui.b(
                            "Each group reads from all its servers and sends to the first"
                                    + " one that works, in this order. If it fails, the next one"
                                    + " is used. A server switched off keeps its address and key"
                                    + " but is not used by any group."));
                    if (count > 1) {
                        container.addView(ui.n(
                                "Several servers are on. A friend in the browser reads only"
                                        + " the server of that page, but this app sends to the"
                                        + " first server that works and moves to the next one"
                                        + " when it fails. Your messages can then miss that"
                                        + " friend. To chat with browser users, keep only their"
                                        + " server on."));
                    }
                    if (list.isEmpty()) {
                        container.addView(ui.b("No server. Add one to share."));
                    }
                    // addresses is indexed in step with list and needs at least as many entries.
                    // Servers are numbered from 1 in their list order.
                    for (int i = 0; i < list.size(); i++) {
                        ServerConfig c = (ServerConfig)list.get(i);
                        ViewGroup card = ui.f();
                        LabResultsSwitch sw = new LabResultsSwitch(host, 0);
                        sw.setText("" + (i + 1) + ". "
                                + DateUtils2.displayHost(c.address));
                        sw.setTextSize(16);
                        sw.setTypeface(null, Typeface.BOLD);
                        sw.setChecked(c.enabled);
                        sw.setOnCheckedChangeListener(
                                new CheckChangeListener(outer, 4, c));
                        card.addView(sw);
                        card.addView(ui.n(
                                "Key: " + c.key + "\n" + addresses[i]));
                        View cardView = ui.c(card);
                        cardView.setOnClickListener(
                                new ServerConfigClickListener(outer, c, 0));
                        container.addView(cardView);
                    }
                    // Shown after the cards even when the list is empty.
                    container.addView(outer.addButton("Add server",
                            new ServerPresenterClickListener(outer, 0)));
                } else {
                    container.addView(ui.l("Server"));
                    // the last enabled server is the one in use
                    int activeIndex = -1;
                    // The loop has no break, so the highest enabled index wins; with servers 0 and
                    // 2 enabled, activeIndex ends at 2.
                    for (int i = 0; i < list.size(); i++) {
                        if (((ServerConfig) list.get(i)).enabled) {
                            activeIndex = i;
                        }
                    }
                    // When no server is enabled, only a prompt is shown, but the change and
                    // multi-server buttons below are still added.
                    if (activeIndex < 0) {
                        container.addView(ui.b(
                                "No server is in use, so nothing is shared."
                                        + " Choose one."));
                    } else {
                        ServerConfig cfg = (ServerConfig) list.get(activeIndex);
                        final ViewGroup card = ui.f();
                        TextView label = ui.b(
                                DateUtils2.displayHost(cfg.address));
                        label.setTypeface(null, Typeface.BOLD);
                        card.addView(label);
                        card.addView(ui.n(addresses[activeIndex]));
                        card.addView(ui.b(
                                "Friends without the app open this address in a web"
                                        + " browser:\n"
                                        + DateUtils2.webAddress(cfg.address)));
                        card.addView(outer.addButton("Copy address",
                                new ServerConfigClickListener(outer, cfg, 1)));
                        View cardView = ui.c(card);
                        cardView.setOnClickListener(
                                new ServerConfigClickListener(outer, cfg, 2));
                        container.addView(cardView);
                    }
                    // The change button carries the whole server list, not only the active server.
                    container.addView(outer.addButton("Change server", new ActionClickListener(outer, 8, list)));
                    container.addView(outer.addButton(
                            "Use several servers…",
                            new ServerPresenterClickListener(outer, 1)));
                    container.addView(ui.n(
                            "Everyone in a group, in the app or in the browser,"
                                    + " needs to use the same server."));
                }
                return;
            }
        }
    }
}
