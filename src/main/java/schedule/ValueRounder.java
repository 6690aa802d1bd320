package schedule;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.core.SettingsStore;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.chat.ChatCheckWorker;

/** Schedules the background check for new chat messages (ChatCheckWorker). */
public final class ValueRounder {
    public static final String WORK_NAME = "chat_check";

    private ValueRounder() {
    }

    /**
     * Runs the check every sharing_chat_check_minutes (15, 30 or 60) while sharing is on; 0 or
     * sharing off cancels it, so new messages are then looked for only while the app is open.
     * WorkManager runs periodic work at most every 15 minutes.
     */
    public static void scheduleSharing(Context context) {
        SettingsStore settings = (SettingsStore) ((PaiesqueApplication) context.getApplicationContext()).dataManager.settingsManager;
        int minutes = settings.getIntSetting(15, "sharing_chat_check_minutes");
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        if (minutes <= 0 || !settings.isSharingEnabled()) {
            workManager.cancelUniqueWork(WORK_NAME);
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ChatCheckWorker.class, Math.max(15, minutes), TimeUnit.MINUTES).build();
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }
}
