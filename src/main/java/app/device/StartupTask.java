/*
 * Runnable that hands an EntryKey to ThemeColors.handleEntry with one of two collaborators chosen
 * by kind. Kind 0 opens a RecordingRepository on the context and wraps it in Notifier 5. Any other
 * kind uses CallbackRunner 22, then calls DateUtils2.updateEntry with the entry key and "g", then
 * drains pending ChatSyncManager work, in that order.
 */
package app.device;

import android.content.Context;

import app.health.EntryKey;
import callback.CallbackRunner;
import app.chat.ChatSyncManager;
import dates.DateUtils2;
import notifier.Notifier;
import theme.ThemeColors;

public final class StartupTask implements Runnable {
	public final int kind;
	public final Context context;
	public final EntryKey config;

	public StartupTask(Context context, EntryKey config, int kind) {
		this.kind = kind;
		this.context = context;
		this.config = config;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				Context context;
				RecordingRepository repository = new RecordingRepository(context = this.context);
				Notifier notifier = new Notifier(context, 5, repository);
				ThemeColors.handleEntry(context, this.config, notifier);
				return;
			}
			default: {
				CallbackRunner runner = new CallbackRunner(22);
				Context context = this.context;
				EntryKey config = this.config;
				ThemeColors.handleEntry(context, config, runner);
				DateUtils2.updateEntry(context, config.key, "g");
				ChatSyncManager.getInstance(context).drainPending();
				return;
			}
		}
	}
}
