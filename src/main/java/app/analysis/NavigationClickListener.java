package app.analysis;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.analysis.AnalysisActivity;
import org.cydarel.paiesque.chat.ChatListActivity;
import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Bottom-tab click: index 0 Trends, 1 Recording, 2 Analysis, 3 Chat. A tap on the tab of the
 * screen already shown does nothing; otherwise the tab's screen is brought to the front.
 */
public final class NavigationClickListener implements View.OnClickListener {
    public final AppCompatActivity host;
    public final int index;

    public NavigationClickListener(AppCompatActivity host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        Class<?> target;
        switch (index) {
            case 0: target = MainActivity.class; break;
            case 1: target = RecordingActivity.class; break;
            case 2: target = AnalysisActivity.class; break;
            default: target = ChatListActivity.class; break;
        }
        if (target.isInstance(host)) return;
        Intent intent = new Intent(host, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        host.startActivity(intent);
    }
}
