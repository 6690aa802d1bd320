/*
 * A WorkManager job that has ChatSyncManager drain its pending chat work, and reports any thrown
 * exception as a failed run.
 */
package org.cydarel.paiesque.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.chat.ChatSyncManager;


/** Background job that runs the pending chat sync. */
public final class ChatCheckWorker extends Worker {
	public ChatCheckWorker(final Context context, final WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public Result doWork() {
		// doWork runs on WorkManager's background thread. Result.failure ends this run without a
		// retry.
		try {
			ChatSyncManager.getInstance(getApplicationContext()).drainPending();
			return Result.success();

		} catch (final Exception e) {
			return Result.failure();
		}
	}
}
