package app.chat;

import androidx.appcompat.app.AppCompatActivity;

import app.analysis.UiActionTask;
import app.concurrent.AppExecutors;
import app.health.HealthSharingHelper;

/** Gate in front of sending in a chat: the user needs a name the others see. */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Runs task on the UI thread once the user has a name for sharing ("sharing_user_name");
     * without one, a dialog asks for it first (UiActionTask 7) and onCancel (may be null) runs if
     * it is dismissed. The name is read off the UI thread.
     */
    public static void runAsync(AppCompatActivity activity, Runnable task, Runnable onCancel) {
        AppExecutors.get().background.execute(() -> {
            boolean hasName = !HealthSharingHelper.getUserName(activity).trim().isEmpty();
            activity.runOnUiThread(new UiActionTask(activity, hasName, task, onCancel, 7));
        });
    }
}
