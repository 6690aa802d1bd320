package org.cydarel.paiesque.chat;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.chat.ChatSyncManager;

import work.WorkFailure;
import work.WorkOutcome;
import work.WorkSuccess;

/** Background job that runs the pending chat sync. */
public final class ChatCheckWorker extends Worker {
	public ChatCheckWorker(final Context context, final WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public WorkOutcome a() {
		try {
			ChatSyncManager.getInstance(a_3).drainPending();
			return new WorkSuccess();

		} catch (final Exception e) {
			return new WorkFailure();
		}
	}
}
