/*
 * A background job that overlays other devices' tracks on the chart when the "show_all_tracks"
 * setting is on. It gathers local devices plus shared devices (with negated ids), drops the
 * current device, and sorts the rest. It then posts DispatchRunnable code 11 to the main thread.
 * Finally it splits the sample budget across the devices that have samples in the time window and
 * adds one series per device.
 */
package app.analysis;

import android.os.Handler;
import android.os.Looper;

import app.core.SettingsStore;
import app.csvimport.CollectionFactory;
import app.device.DeviceInfo2;
import app.device.RecordingRepository;
import app.dispatch2.DispatchRunnable;
import app.health.MatchPredicate;
import app.ui.ChartView;
import app.sharing.DeviceRecord;
import app.sharing.SharedRecordingRepository;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.cydarel.paiesque.analysis.AnalysisActivity;

public final class ShowAllTracksTask implements Runnable {
    public final AnalysisActivity activity;
    public final AnalysisResult request;
    public final long fromTime;
    public final long toTime;
    public final int skipCount;

    public ShowAllTracksTask(AnalysisActivity analysisActivity, AnalysisResult analysisResult,
                             long j, long j2, int i) {
        this.activity = analysisActivity;
        this.request = analysisResult;
        this.fromTime = j;
        this.toTime = j2;
        this.skipCount = i;
    }

    @Override
    public final void run() {
        AnalysisResult analysisResult = this.request;
        AnalysisActivity analysisActivity = this.activity;
        ChartView chartView = analysisActivity.summaryController;
        DeviceIdentity deviceIdentity = analysisResult.filter;
        DeviceInfo2 deviceInfo2 = new DeviceInfo2();
        deviceInfo2.deviceId = deviceIdentity.deviceId;
        deviceInfo2.name = deviceIdentity.advertisingName;
        // A device with details is keyed "remote:" followed by its negated id. For example,
        // deviceId -7 becomes "remote:7", which matches the key built for the shared record with
        // localId 7.
        String str = deviceIdentity.hasDetails ? "remote:" + (-deviceIdentity.deviceId) : "local:" + deviceIdentity.deviceId;
        SettingsStore settingsStore = (SettingsStore) chartView.config;
        // When the setting is off, only the dispatch is posted and no series are added.
        if (!settingsStore.getBooleanSetting("show_all_tracks", false)) {
            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(11, chartView));
            return;
        }
        ArrayList devices = new ArrayList<>();
        devices.addAll(((RecordingRepository) chartView.items).getAllDevices());
        for (DeviceRecord deviceRecord : ((SharedRecordingRepository) chartView.store).listDevices()) {
            DeviceInfo2 deviceInfo22 = new DeviceInfo2();
            // Shared records get their localId negated, and the key built in the loop below turns
            // it back into the positive "remote:" number.
            deviceInfo22.deviceId = -deviceRecord.localId;
            deviceInfo22.name = deviceRecord.getDisplayName();
            devices.add(deviceInfo22);
        }
        devices.removeIf(new MatchPredicate(2, deviceInfo2));
        devices.sort(Comparator.comparing(new CollectionFactory(12)));
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(11, chartView));
        // The budget is downsample_max_samples (default 100000) minus skipCount, floored at 0. For
        // example, a budget of 80000 over 3 devices gives 26666 samples each. If there are more
        // devices than samples, each device still gets 1.
        int iMax = Math.max(0, settingsStore.getIntSetting(100000, "downsample_max_samples") - this.skipCount);
        ArrayList arrayList = new ArrayList<>();
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            DeviceInfo2 deviceInfo23 = (DeviceInfo2) it.next();
            String strPrefixed = deviceInfo23.isPlaceholderId() ? "remote:" + (-deviceInfo23.deviceId) : "local:" + deviceInfo23.deviceId;
            // This skips the current device by key again, in case it survived the earlier removal.
            if (str == null || !strPrefixed.equals(str)) {
                long j = this.fromTime;
                long j2 = this.toTime;
                // This first pass only counts devices that have samples. The samples are loaded
                // again in the second pass, once the per-device share is known.
                List listLoadSamples = chartView.loadSamples(deviceInfo23, j, j2);
                if (listLoadSamples != null && !listLoadSamples.isEmpty()) {
                    arrayList.add(deviceInfo23);
                }
            }
        }
        // Nothing is added when no device has samples in the window or when the budget is 0.
        if (!arrayList.isEmpty() && iMax > 0) {
            int size = iMax / arrayList.size();
            if (size <= 0) {
                size = 1;
            }
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                DeviceInfo2 deviceInfo24 = (DeviceInfo2) it2.next();
                long j3 = this.fromTime;
                long j4 = this.toTime;
                List listLoadSamples2 = chartView.loadSamples(deviceInfo24, j3, j4);
                if (listLoadSamples2 != null && !listLoadSamples2.isEmpty()) {
                    chartView.addSeries(deviceInfo24, listLoadSamples2, size);
                }
            }
        }
    }
}
