package app.analysis;

import android.content.DialogInterface;
import android.content.Intent;

import app.device.DeviceInfo2;
import java.util.ArrayList;
import org.cydarel.paiesque.analysis.AnalysisActivity;

/**
 * Opens the system folder picker and stashes the export arguments on the activity for the picker's
 * result callback.
 */
public final class OpenTreeClickListener implements DialogInterface.OnClickListener {
    public final AnalysisActivity activity;
    public final DeviceInfo2 target;
    public final ArrayList trackList;
    public final long startTime;
    public final long endTime;

    public OpenTreeClickListener(AnalysisActivity analysisActivity, DeviceInfo2 deviceInfo2,
                                 ArrayList arrayList, long j, long j2) {
        this.activity = analysisActivity;
        this.target = deviceInfo2;
        this.trackList = arrayList;
        this.startTime = j;
        this.endTime = j2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AnalysisActivity analysisActivity = this.activity;
        analysisActivity.importAttempts++;
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // 3 is FLAG_GRANT_READ_URI_PERMISSION together with FLAG_GRANT_WRITE_URI_PERMISSION.
        intent.addFlags(3);
        analysisActivity.exportLauncher.launch(intent);
        // The result arrives later, after this handler returns, so these fields are set in time
        // even though they come after launch.
        analysisActivity.pendingSession = this.target;
        analysisActivity.pendingItems = this.trackList;
        analysisActivity.lastSaveTime = this.startTime;
        analysisActivity.lastRefreshTime = this.endTime;
    }
}
