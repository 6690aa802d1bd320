package androidx.activity;

import android.content.Context;

import app.analysis.ButtonStateUpdater;
import app.analysis.LiveModeController;
import app.analysis.LiveRecordingManager;
import app.chat.ChatRepository;
import app.chat.ChatSyncManager;
import app.chat.ConversationInfo;
import app.common.DateUtils2;
import app.concurrent.AppExecutors;
import app.dispatch.NavButtonController;
import app.health.PrefsProvider;
import app.listeners2.DispatchTask;

import java.util.ArrayList;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.chat.ChatActivity;
import org.cydarel.paiesque.recording.RecordingService;

/**
 * The app's repeating main-thread jobs, one per kind; d is the object the job works on. The
 * repeating kinds take themselves off the handler before re-posting, so a second post (onCreate
 * and onResume both schedule) never starts a second loop.
 */
public final class i implements Runnable {
    public final int c;
    public final Object d;

    public i(int kind, Object target) {
        this.c = kind;
        this.d = target;
    }

    @Override
    public final void run() {
        switch (this.c) {
            case 12: {
                // Analysis screen shown: the shown device's live-share status is refreshed every
                // second while no recording is live (live mode has its own loop, kind 13); onPause
                // takes it off the handler.
                org.cydarel.paiesque.analysis.AnalysisActivity activity = (org.cydarel.paiesque.analysis.AnalysisActivity) this.d;
                if (!activity.liveMode) activity.refreshLiveShare(null);
                activity.uiHandler.removeCallbacks(this);
                activity.uiHandler.postDelayed(this, 1000L);
                return;
            }
            case 13: {
                // Live mode: refreshes the live-share status of the shown device once per tick,
                // until live mode ends.
                LiveModeController controller = (LiveModeController) this.d;
                if (!controller.analysisActivity.liveMode) return;
                new DispatchTask(this, 26, null).run();
                controller.uiHandler.removeCallbacks(this);
                controller.uiHandler.postDelayed(this, controller.updateThrottle.tickIntervalMs);
                return;
            }
            case 14: {
                // One poll of the recording cache. A paused poll waits for DispatchRunnable 8; a
                // poll still running re-schedules itself when its result arrives (DispatchTask 27).
                LiveRecordingManager manager = (LiveRecordingManager) this.d;
                if (!manager.polling || manager.pollingPaused || manager.pollInFlight) return;
                manager.pollInFlight = true;
                AppExecutors.getInstance().diskIO.execute(new i(16, this));
                return;
            }
            case 15: {
                // Navigation badges: recomputed off the main thread every 5 s while the screen
                // is shown (cancelUpdate stops the loop).
                NavButtonController nav = (NavButtonController) this.d;
                if (!nav.updatePending) {
                    nav.updatePending = true;
                    AppExecutors.getInstance().background.execute(new i(17, nav));
                }
                nav.handler.removeCallbacks(this);
                nav.handler.postDelayed(this, 5000L);
                return;
            }
            case 16: {
                // Background half of kind 14: the samples cached since the last poll go to
                // DispatchTask 27 on the main thread.
                i poll = (i) this.d;
                LiveRecordingManager manager = (LiveRecordingManager) poll.d;
                ArrayList samples = manager.repository.getCacheSamplesSince(manager.lastPollTime);
                android.os.Handler handler = manager.handler;
                if (handler != null) {
                    handler.post(new DispatchTask(poll, 27, samples));
                } else {
                    manager.pollInFlight = false;
                }
                return;
            }
            case 17: {
                // Background half of kind 15. Record button: nothing while no recording runs,
                // "!" once the sharing server refused the uploads, the fixed (green) colour
                // while the recording is shared, the red dot otherwise. Chat button: the number
                // of unread messages.
                NavButtonController nav = (NavButtonController) this.d;
                Context context = (Context) nav.host;
                int shareState = 0;
                if (RecordingService.recordingActive) {
                    if (!PrefsProvider.settings(context).isSharingEnabled()) {
                        shareState = R.drawable.ic_share_dot_red;
                    } else if (DateUtils2.uploadRejected) {
                        shareState = -1;
                    } else {
                        shareState = 1;
                    }
                }
                int unread = 0;
                if (nav.chatIndicator != null) {
                    for (ConversationInfo conversation : ChatRepository.getInstance(context).getConversations()) {
                        unread += conversation.unreadCount;
                    }
                }
                nav.handler.post(new ButtonStateUpdater(nav, shareState, 0));
                if (nav.chatIndicator != null) {
                    nav.handler.post(new ButtonStateUpdater(nav, unread, 1));
                }
                nav.updatePending = false;
                return;
            }
            case 23: {
                // Open chat: a sync pass every 10 s; new messages reach the screen through the
                // repository listener.
                ChatActivity activity = (ChatActivity) this.d;
                ChatSyncManager.getInstance(activity.getApplicationContext()).sync(null);
                activity.mainHandler.removeCallbacks(this);
                activity.mainHandler.postDelayed(this, 10000L);
                return;
            }
            default:
                throw new IllegalStateException("androidx.activity.i kind " + this.c);
        }
    }
}
