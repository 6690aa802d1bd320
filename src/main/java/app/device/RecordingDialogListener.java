/*
 * Dialog button handler for the recording screen, with its mode fixed at construction. Mode 0
 * saves and mode 1 discards the current recording, mode 2 starts an altitude recalibration behind
 * a progress dialog, mode 3 resets and starts a new recording task, and any other mode only
 * forgets the device dialog. Save and discard share one shutdown sequence and differ only in the
 * service action and the follow-up task posted 1.5 s later.
 */
package app.device;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.listeners2.DispatchTask;
import app.log.AppLogger;

import org.cydarel.paiesque.recording.RecordingActivity;
import org.cydarel.paiesque.recording.RecordingService;

public final class RecordingDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final RecordingActivity activity;

    public RecordingDialogListener(final RecordingActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int calibrationMsForTest) {
        switch (this.mode) {
        case 3: {
            // deviceDialog is cleared by mode 3 and the default mode only; modes 0, 1 and 2 leave
            // it set.
            this.activity.resetSession();
            this.activity.updateDeviceButtonText();
            this.activity.startRecordingTask();
            this.activity.deviceDialog = null;
            break;
        }
        default: {
            this.activity.deviceDialog = null;
            break;
        }
        case 2: {
            final b3.e_2 builder = new b3.e_2(this.activity);
            final g.b_2 params = (g.b_2)builder.d;
            params.d = "Recalibrating altitude";
            params.f = "Collecting GPS/barometer samples...";
            params.m = false;
            final Dialog dialog = builder.f();
            dialog.show();
            // The work runs on a new thread with the dialog passed to it, so this handler returns
            // at once while the dialog stays showing.
            new Thread(new DispatchTask(this.activity, 5, dialog)).start();
            break;
        }
        case 1: {
            // Without an active recording, the click does nothing.
            if (!this.activity.recording) {
                return;
            }
            AppLogger.info("RecordingActivity", "User discarded recording");
            // The intent carries the discard action to RecordingService. Removing the queued
            // calibration and update callbacks next keeps them from running after the state
            // becomes IDLE.
            final Intent intent = new Intent("org.cydarel.paiesque.recording.DISCARD", null, this.activity, RecordingService.class);
            this.activity.startService(intent);
            this.activity.calibrationHandler.removeCallbacks(this.activity.calibrationTask);
            this.activity.cancelImmediateUpdate();
            if (this.activity.pendingUpdate != null) {
                this.activity.mainHandler.removeCallbacks(this.activity.pendingUpdate);
                this.activity.pendingUpdate = null;
            }
            this.activity.applyRecordingState(RecordingState.IDLE);
            AppLogger.info("RecordingActivity", "Recording discarded by user");
            // The follow-up task runs on the main looper 1500 ms after the state change.
            new Handler(Looper.getMainLooper()).postDelayed(new RecordingTask(this.activity, 12), 1500L);
            break;
        }
        case 0: {
            if (!this.activity.recording) {
                return;
            }
            AppLogger.info("RecordingActivity", "User saved recording");
            // Same sequence as discard, but with the STOP action and follow-up task 13.
            final Intent intent2 = new Intent("org.cydarel.paiesque.recording.STOP", null, this.activity, RecordingService.class);
            this.activity.startService(intent2);
            this.activity.calibrationHandler.removeCallbacks(this.activity.calibrationTask);
            this.activity.cancelImmediateUpdate();
            if (this.activity.pendingUpdate != null) {
                this.activity.mainHandler.removeCallbacks(this.activity.pendingUpdate);
                this.activity.pendingUpdate = null;
            }
            this.activity.applyRecordingState(RecordingState.IDLE);
            AppLogger.info("RecordingActivity", "Recording saved by user");
            new Handler(Looper.getMainLooper()).postDelayed(new RecordingTask(this.activity, 13), 1500L);
            break;
        }
        }
    }
}
