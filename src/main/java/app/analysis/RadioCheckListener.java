/*
 * Handles radio group changes for two screens, chosen by the mode given at construction. In mode
 * 0, the owner is a MapSettingsFragment and the payload is the offline radio button; the listener
 * swaps the online and offline sections and tells the activity. In any other mode, the owner is a
 * GroupInfoActivity and the checked option is saved on the shared executor.
 */
package app.analysis;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.concurrent.Executor;

import app.concurrent.AppExecutors;
import app.health.ChatTarget;
import app.health.EntryKey;
import app.tasks.SaveNameTask;

import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.GroupInfoActivity;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final Object owner;
    public final Object payload;

    public RadioCheckListener(Object owner, int mode, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (this.mode) {
            case 0:
                MapSettingsFragment owner = (MapSettingsFragment)this.owner;
                boolean useOffline = checkedId == ((RadioButton)this.payload).getId();
                // 8 and 0 are View.GONE and View.VISIBLE, so exactly one of the two sections is
                // shown.
                owner.onlineSection.setVisibility(useOffline ? 8 : 0);
                owner.offlineSection.setVisibility(useOffline ? 0 : 8);
                ((AnalysisActivity) owner.listener).applyOfflineMode(useOffline);
                break;
            default:
                GroupInfoActivity groupInfo = (GroupInfoActivity)this.owner;
                EntryKey entryKey = (EntryKey)this.payload;
                // The tag of the checked button holds the ChatTarget that gets saved.
                ChatTarget selectedName = (ChatTarget) group.findViewById(checkedId).getTag();
                Executor executor = AppExecutors.getInstance().executor;
                SaveNameTask saveNameTask = new SaveNameTask(groupInfo, entryKey, selectedName, 8);
                executor.execute(saveNameTask);
                break;
        }
    }
}
