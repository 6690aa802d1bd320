package app.runnables;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.trends.DataManager;
import app.trends.PaiesqueDbManager;

import app.heartrate.ui.DeleteHeartRateFragment;

import app.analysis.ActionRunnable;
import app.analysis.HeartRateSample;
import app.analysis.LiveModeController;
import app.analysis.LiveTickController;
import app.analysis.LoadCalculator;
import app.analysis.SessionSummary;

import app.log.AppLogger;

import app.playback.ChartRenderer;
import app.playback.DayChartData;
import app.playback.PlaybackController;
import app.playback.PlayerListener;

import app.live.TickBatch;

import app.util.StringJoiner;

import app.widget.IndexTarget;

import java.util.ArrayList;

import org.cydarel.paiesque.recording.RecordingActivity;

/**
 * Runs one deferred action chosen by kind, reading value and target differently for each kind; the
 * TextView constructor always uses kind 4.
 */
public final class DeferredUiAction implements Runnable {
    public final int value;
    public final Object target;
    public final int kind;

    public DeferredUiAction(int value, int kind, Object target) {
        this.value = value;
        this.target = target;
        this.kind = kind;
    }

    public DeferredUiAction(TextView target1, int value) {
        this.value = value;
        this.target = target1;
        this.kind = 4;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SideSheetBehavior behavior = (SideSheetBehavior)this.target;
                int state = this.value;
                // The sheet settles to the state through the behaviour's public API.
                behavior.setState(state);
                break;
            }
            case 1:
                ((IndexTarget)this.target).apply(this.value);
                break;
            case 2: {
                // Audio focus change
                ChartRenderer renderer = (ChartRenderer)this.target;
                int focusChange = this.value;
                DayChartData data = renderer.data;
                // Audio focus codes: -3 (transient loss, may duck) sets state 4, -2 (transient
                // loss) sets 3, -1 (permanent loss) releases and sets 1, 1 (gain) sets 2; others
                // are only logged.
                if (focusChange != -3 && focusChange != -2) {
                    if (focusChange != -1) {
                        if (focusChange != 1) {
                            StringJoiner.logWithValue(focusChange, "Unknown focus change type: ", "AudioFocusManager");
                        } else {
                            data.setState(2);
                            PlayerListener listener = data.listener;
                            if (listener != null) {
                                PlaybackController player = listener.player;
                                player.updateState(1, 1, player.readState());
                            }
                        }
                    } else {
                        // On permanent loss the player is updated before data is released and its
                        // state changed.
                        PlayerListener listener = data.listener;
                        if (listener != null) {
                            PlaybackController player = listener.player;
                            player.updateState(-1, 2, player.readState());
                        }

                        data.release();
                        data.setState(1);
                    }
                } else if (focusChange != -2) {
                    data.setState(4);
                } else {
                    PlayerListener listener = data.listener;
                    if (listener != null) {
                        PlaybackController player = listener.player;
                        player.updateState(0, 1, player.readState());
                    }

                    data.setState(3);
                }
                break;
            }
            case 3: {
                DataManager manager = (DataManager)this.target;
                int deviceId = this.value;
                DataManager tsRepo = ((PaiesqueDbManager)manager.dbManager).getTimestampRepository();
                // Without a timestamp repository nothing is written.
                if (tsRepo != null) {
                    long maxTs = tsRepo.getMaxHeartRateTimestamp(deviceId);
                    // A non-positive maximum leaves the stored TRIMP timestamp unchanged.
                    if (maxTs > 0) {
                        tsRepo.updateTimestamp(deviceId, maxTs, "trimp");
                        AppLogger.debug("DataManager", "Updated TRIMP timestamp for device " + deviceId + " to " + maxTs);
                    }
                }
                break;
            }
            case 4: {
                int level = this.value;
                TextView label = (TextView)this.target;
                int activityState = RecordingActivity.NO_OPTIONS;
                String text;
                // A negative level clears the label; otherwise above 50, 21 to 50 and 20 or below
                // each get their own color.
                if (level >= 0) {
                    int color;
                    if (level > 50) {
                        color = Color.parseColor("#4CAF50");
                    } else if (level > 20) {
                        color = Color.parseColor("#FFC107");
                    } else {
                        color = Color.parseColor("#F44336");
                    }

                    text = "  ● " + level + "%";
                    label.setText(text);
                    label.setTextColor(color);
                } else {
                    label.setText("");
                }
                break;
            }
            case 5: {
                LiveTickController controller = (LiveTickController)this.target;
                int generation = this.value;
                controller.getClass();

                try {
                    // A run whose generation no longer matches the controller's current one does
                    // nothing, so only the latest queued reload applies.
                    if (generation == controller.generation.get()) {
                        LoadCalculator calculator = controller.createPipeline();
                        for (HeartRateSample sample : (ArrayList<HeartRateSample>)controller.pending) {
                            // Null samples in the pending list are skipped.
                            if (sample != null) {
                                calculator.addSample(sample);
                            }
                        }

                        controller.pipeline = calculator;
                        controller.handler.removeCallbacksAndMessages(null);
                        // seeded is true exactly when pending is non-empty; an empty list clears
                        // currentTicks and notifies no listener.
                        controller.seeded = !controller.pending.isEmpty();
                        if (controller.pending.isEmpty()) {
                            controller.currentTicks = null;
                        } else {
                            long firstTimestamp = ((HeartRateSample)controller.pending.get(0)).timestamp;
                            ArrayList pending = controller.pending;
                            long lastTimestamp = ((HeartRateSample)pending.get(pending.size() - 1)).timestamp;
                            SessionSummary summary = controller.pipeline.summarize();
                            ArrayList ticks = new ArrayList<>();
                            System.currentTimeMillis();
                            // The posted batch carries an empty tick list plus the pipeline
                            // summary.
                            TickBatch batch = controller.currentTicks = new TickBatch(ticks, summary, false);
                            LiveModeController listener = controller.tickListener;
                            if (listener != null) {
                                controller.handler.post(new ActionRunnable(listener, batch, 1));
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error("LiveTickController", "reloadFromSettings failed", e);
                }
                break;
            }
            default: {
                DeleteHeartRateFragment fragment = (DeleteHeartRateFragment)this.target;
                int count = this.value;
                // 8 is View.GONE.
                fragment.progressBar.setVisibility(8);
                // A count of zero or less disables deletion.
                if (count > 0) {
                    fragment.countPreview.setText(count + " heart rate samples will be deleted");
                    fragment.setDeleteEnabled(true);
                } else {
                    fragment.countPreview.setText("No heart rate samples in selected range");
                    fragment.setDeleteEnabled(false);
                }

                // Cleared only after the UI reflects the result.
                fragment.counting = false;
            }
        }

    }
}
