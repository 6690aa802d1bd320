package app.chart;

import android.content.Intent;
import android.widget.TextView;

import androidx.emoji2.text.n_2;

import app.device.ZoneBarView;

import chart.LegendItem;
import chart.LegendSection;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.health.ServerConfig;
import app.server.ServerSettingsPresenter;
import text.UrlHelper;

import org.cydarel.paiesque.MainActivity;
import org.cydarel.paiesque.settings.DialogClickHandler;
import org.cydarel.paiesque.settings.GlobalSettingsActivity;

/**
 * Shrinker-merged UI-thread task; the kind picks the job. 1: a sensor's heart-rate text shows the
 * new value. 2: the sensor's zone bar moves its marker to the new value. 3: the Trends legend shows the
 * sections built for the latest request. 4: the heart-rate profile
 * opens for the current device (the device id travels as DEVICE_ID; a saved profile comes back to
 * the setup result handler, which reloads and recalculates). 5: the global settings keep the
 * manual-profile switch in place on screen after the layout changed. 7: removing a sharing server
 * is confirmed first. 6: the global settings show the resting heart rate calculated from the last
 * nights. 0: the day detail shows a loaded day or range. 8: the Trends summary panel shows the page built for its latest refresh.
 */
public final class DeferredUiTask implements Runnable {
    public final Object host;
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredUiTask(Object host, Object first, Object second, int kind) {
        this.host = host;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                int bpm = (Integer) first;
                ((TextView) second).setText(bpm + " bpm");
                break;
            }
            case 2: {
                ZoneBarView bar = (ZoneBarView) first;
                bar.markerValue = (Integer) second;
                bar.invalidate();
                break;
            }
            case 3: {
                // Legend sections of one request; a newer request makes them stale.
                MainActivity activity = (MainActivity) host;
                if ((Integer) first != activity.requestCounter || activity.contentLayout == null) break;
                n_2 ui = new n_2(activity, '\0');
                activity.contentLayout.removeAllViews();
                for (Object entry : (List) second) {
                    LegendSection section = (LegendSection) entry;
                    activity.contentLayout.addView(ui.l(String.valueOf(section.title)));
                    if (section.items != null) {
                        for (LegendItem item : section.items) {
                            TextView title = ui.b(String.valueOf(item.titleText));
                            activity.contentLayout.addView(title);
                            if (item.subtitleText != null) activity.contentLayout.addView(ui.n(String.valueOf(item.subtitleText)));
                        }
                    }
                    if (section.caption != null) activity.contentLayout.addView(ui.n(section.caption));
                }
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) host;
                Intent intent = (Intent) first;
                intent.putExtra("DEVICE_ID", (Integer) second);
                activity.setupResultLauncher.launch(intent);
                break;
            }
            case 5: {
                // After the manual-profile switch changed the layout, the page scrolls so the
                // switch stays where it was on screen.
                GlobalSettingsActivity activity = (GlobalSettingsActivity) host;
                android.view.View button = (android.view.View) first;
                int[] location = new int[2];
                button.getLocationOnScreen(location);
                activity.settingsScroll.scrollBy(0, location[1] - (Integer) second);
                break;
            }
            case 6: {
                // The average itself is not kept; the line shows the summary built from it.
                GlobalSettingsActivity activity = (GlobalSettingsActivity) host;
                activity.rhrAppValueView.setText((String) first);
                break;
            }
            case 7: {
                // "Remove" on a server asks first; the answer goes back to the server dialog's
                // remove branch.
                ServerSettingsPresenter presenter = (ServerSettingsPresenter) host;
                ServerConfig server = (ServerConfig) first;
                int limit = (Integer) second;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(presenter.activity);
                builder.setTitle("Remove " + UrlHelper.getHost(server.url) + "?");
                builder.setMessage("Nothing is read from or sent to this server any more. Its groups (up to "
                        + limit + " members each) no longer get your data.");
                builder.setPositiveButton("Remove", new DialogClickHandler(presenter, server, 2));
                builder.setNegativeButton("Cancel", null);
                builder.show();
                break;
            }
            case 0: {
                // The day detail shows the summary of its latest load; an older load is dropped.
                DayDetailView detail = (DayDetailView) host;
                if ((Integer) first != detail.requestCount) return;
                detail.showSummary((HealthSummary) second);
                break;
            }
            case 8: {
                // The health summary page; a page from an older refresh is dropped.
                app.health2.SummaryPanel panel = (app.health2.SummaryPanel) host;
                if ((Integer) first != panel.requestCount) return;
                panel.chartView.showPage((app.health2.SummaryPage) second);
                break;
            }
            default:
                throw new IllegalStateException("No UI task for kind " + kind);
        }
    }
}
