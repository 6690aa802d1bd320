/*
 * Runs one of many small deferred steps, picked by the integer kind given at construction, against
 * a target object whose type depends on that kind. run() casts the target to the type that kind
 * expects, performs its step and returns, and every kind not listed falls through to dismissing a
 * dialog. Several kinds repeat by re-posting a runnable to a Handler after each pass: heart-rate
 * silence polling every 5 s and uploads every 60 s. Kind 0 works with TexturePool to drive a side
 * sheet frame by frame through View.postOnAnimation.
 */
package app.runnables;

import androidx.appcompat.app.AppCompatActivity;

import pool.ByteBufferPool;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.widget.TextView;

import androidx.activity.l_2;
import androidx.activity.n_2;
import androidx.emoji2.text.r_2;
import androidx.fragment.app.m0_2;
import androidx.fragment.app.v0_2;
import androidx.fragment.app.v_2;
import androidx.lifecycle.e0_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.u_2;

import bc.ThemeColors;

import com.google.android.material.carousel.CarouselLayoutManager;
import sheets.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.BarcodeView;

import app.task.HandlerOwner;
import app.task.SampleSet;
import app.task.Section;
import app.task.TaskHandler;

import e2.ImportState;
import e2.ScanTask2;

import e6.ScanTask;

import app.trends.DataManager;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.listeners2.HealthConnectStep;
import app.listeners2.HeartRateStep;
import app.listeners2.SetupProfile;

import app.device.BleHeartRateManager;
import app.device.HealthConnectUploader;

import app.health.HealthSharingHelper;
import app.health.ServerConfig;

import org.maplibre.android.snapshotter.MapSnapshotter;
import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.onboarding.SetupWizardActivity;
import org.cydarel.paiesque.recording.RecordingService;

import s3.DownloadRequest;
import s3.GattSession;
import s3.TickDeliveryTask;

import app.core.DispatchHolder;
import app.core.SettingsStore;

import w1.TrackOverlayHelper;

public final class DispatchRunnable implements Runnable {
    /**
     * Each branch of run() casts this to its own type, so pairing a kind with a target of another
     * type fails with ClassCastException when run() executes.
     */
    public final Object target;
    public final int kind;


    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 14. markProcessed(true) sits in a finally, so the message is marked processed even when
     * handle throws. A MessageException is logged and rethrown wrapped in a RuntimeException, so
     * it still leaves run().
     */
    private void deliverMessage() {
        ScanTask2 message = (ScanTask2) target;
        try {
            // take the message's lock once before delivering it
            synchronized (message) {
            }
            try {
                message.target.handle(message.type, message.payload);
            } finally {
                message.markProcessed(true);
            }
        } catch (e2.MessageException e) {
            z1.MediaUtil.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each case returns right after its step, so no listed kind reaches the default dismiss.
     */
    @Override public void run() {
        switch (this.kind) {
            case 0:
                // For kind 0 the pool's fields are reused: halfFloat marks a pending post,
                // inUseTextures holds the sheet, and capacity holds the value last passed to
                // scheduleDraw.
                TexturePool pool = (TexturePool) this.target;
                // Cleared first so that the scheduleDraw call below can post this runnable again.
                // If it stayed set, scheduleDraw would skip the post and the steps would stop
                // after one frame.
                pool.halfFloat = false;
                SideSheetBehavior sheetBehavior = (SideSheetBehavior) pool.inUseTextures;
                v0.DragHelper dragHelper = sheetBehavior.i;
                // While the drag helper keeps settling, another frame is requested with the same
                // stored value. Once it stops, and only if h equals 2, w is called with that value
                // instead.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    pool.scheduleDraw(pool.capacity);
                } else if (sheetBehavior.h == 2) {
                    sheetBehavior.w(pool.capacity);
                }
                return;

            case 1:
                ((AppCompatActivity) this.target).invalidateOptionsMenu();
                return;

            case 2:
                // Runs the Runnable held in field d at most once: it is cleared after running, so
                // a later run of this kind does nothing.
                l_2 componentActivity = (l_2) this.target;
                Runnable reportFullyDrawnRunnable = componentActivity.d;
                if (reportFullyDrawnRunnable != null) {
                    reportFullyDrawnRunnable.run();
                    componentActivity.d = null;
                }
                return;

            case 3:
                n_2.a((n_2) this.target);
                return;
            case 4:
                r_2 rVar = (r_2) this.target;
                Object lock;
                bc.LoadCallback task;

                // The callback h is read under lock d. If it is already null, the load is
                // abandoned before any font is fetched.
                lock = rVar.d;
                synchronized (lock) {
                    task = rVar.h;
                    if (task == null) {
                        return;
                    }
                }

                try {
                    // Any status other than 0 becomes an exception, which the catch below reports
                    // through onFailed like every other failure.
                    k0.FontFetchResult retrieveFontResult = rVar.c();
                    int resultCode = retrieveFontResult.statusCode;
                    if (resultCode == 2) {
                        lock = rVar.d;
                        synchronized (lock) {
                        }
                    }
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    app.core.EmojiMetadata metadata = null;

                    // Each beginSection is paired with an endSection in a finally, so the trace
                    // sections stay balanced when a step inside throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    try {
                        ua.ProgressTracker fontRequestFamilyProvider = rVar.c;
                        Context _context = rVar.a;
                        fontRequestFamilyProvider.getClass();
                        Typeface typeface = f0.TypefaceBuilder.build(_context, new k0.FontFetchResult[]{retrieveFontResult}, 0);

                        MappedByteBuffer buffer = ThemeColors.mapFile(rVar.a, retrieveFontResult.uri);
                        // Both the typeface and the mapped file are needed to build the metadata.
                        // If either is null, the load fails through the same catch path.
                        if (buffer == null || typeface == null)
                            throw new RuntimeException("Unable to open file.");


                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                        try {
                            metadata = new app.core.EmojiMetadata(typeface, ThemeColors.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }

                    lock = rVar.d;
                    // The callback is read again under the lock rather than reusing task, so a
                    // callback cleared in the meantime receives nothing.
                    synchronized (lock) {
                        bc.LoadCallback sVar = rVar.h;
                        if (sVar != null)
                            sVar.onLoaded(metadata);
                    }

                    // b() is called both here and in the catch, so it follows every attempt that
                    // gets past the null-callback check.
                    rVar.b();
                } catch (Throwable t) {
                    // Any Throwable ends here, including the status and file errors raised above,
                    // and goes to onFailed.
                    lock = rVar.d;
                    synchronized (lock) {
                        bc.LoadCallback sVar = rVar.h;
                        if (sVar != null)
                            sVar.onFailed(t);
                    }

                    rVar.b();
                }

                return;
            case 5:
                v_2 fragment = (v_2) this.target;
                // Hands the saved Bundle j to the manager's k.j and then clears j, so the same
                // state is not passed again on a later run.
                v0_2 fragmentManager = fragment.W;
                Bundle fragmentSavedState = fragment.j;
                fragmentManager.k.j(fragmentSavedState);
                fragment.j = null;
                return;


            case 6:

                m0_2 host = (m0_2)target;
                // Returns normally only when collection m is empty; the first element present
                // makes it throw the error built from the iterator.
                for (Iterator it = host.m.iterator(); it.hasNext();) {
                    throw a2.IterationErrors.fromNext(it);
                }
                return;
            case 7:

                e0_2 lifecycleOwner = (e0_2)target;
                u_2 layoutDirectionFillRunnable = lifecycleOwner.l;
                // ON_PAUSE goes out when d is 0, and it also sets g. ON_STOP additionally needs a
                // equal to 0 and g set, so one run can dispatch both events, pause first.
                if (lifecycleOwner.d == 0) {
                    lifecycleOwner.g = true;
                    layoutDirectionFillRunnable.d(m_2.ON_PAUSE);
                }
                if (lifecycleOwner.a == 0 && lifecycleOwner.g) {
                    layoutDirectionFillRunnable.d(m_2.ON_STOP);
                    lifecycleOwner.j = true;
                }
                return;
            case 8:
                app.dispatch.BarcodeViewUpdater.update((BarcodeView) ((ByteBufferPool) target).owner);
                return;

            case 9:
                ((com.google.android.material.timepicker.e_2) this.target).m();
                return;

            case 10:
                ((TrackOverlayHelper) this.target).update();
                return;
            case 11:
                HandlerOwner handlerOwner = (HandlerOwner)target;
                ((TaskHandler)handlerOwner.handler).post(new Section(handlerOwner, 3));
                return;
            case 12:
                TickDeliveryTask tickTask = ((SampleSet)target).deliveryTask;
                DispatchHolder hr = tickTask.holder;
                long timeSinceLastValidIbi = tickTask.pendingTime;
                ((DownloadRequest)hr.extra).startTime = timeSinceLastValidIbi;

                try {
                    ((DownloadRequest)hr.extra).worker.start();
                } catch (GattSession e) {
                    ((app.task.LabelFormatter)hr.delegate).accept(e);
                }
                return;
            case 13:
                app.camera.AutoFocusManager autoFocusManager = ((app.camera.AutoFocusListener)target).controller;
                autoFocusManager.waiting = false;
                autoFocusManager.focus();
                return;
            case 14:
                deliverMessage();
                return;
            case 15:

                e6.IconDelegate iconDelegate = (e6.IconDelegate)target;
                iconDelegate.setIconShown(true);
                return;
            case 16:
                ScanTask scanTask = (ScanTask) target;
                // The popup's current showing state is both passed to setPopupState and stored in
                // popupShown, which keeps the two in step.
                boolean isShown = scanTask.dropdownView.isPopupShowing();
                scanTask.setPopupState(isShown);
                scanTask.popupShown = isShown;
                return;
            case 17:
                TextInputLayout textInputLayout = (TextInputLayout) target;
                textInputLayout.getEditText().requestLayout();
                return;
            case 18:
                f2.EventSession sessionImpl = (f2.EventSession) target;
                // The event is sent before the listeners are released.
                sessionImpl.sendEvent(sessionImpl.eventTime(), 1028, new c3.EventCallback(17));
                sessionImpl.listeners.release();
                return;

            case 19:
                TextView status = (TextView) ((DataManager) target).recordingRepository;
                if (status != null) status.setText("Saving settings\u2026");
                return;
            case 20:
                ((CarouselLayoutManager) this.target).setCarouselAlignment(((CarouselLayoutManager) this.target).getCarouselAlignment());
                return;
            case 21:
                ((MapSnapshotter)this.target).getClass();
                return;

            case 22:
                ((HealthConnectStep) this.target).loadAccessStatus();
                return;
            case 23:
                ((HeartRateStep) this.target).updateHrmaxEstimate();
                return;
            case 24:
                // ── Wizard launch ──────────────────────────────────────────────────────
                final SetupWizardActivity activity = (SetupWizardActivity) this.target;
                final SetupProfile profile = new SetupProfile();
                // The saved settings are read on the calling thread, and only the finished profile
                // is handed to the UI thread at the end.
                PaiesqueApplication application = (PaiesqueApplication) activity.getApplication();
                SettingsStore ps = (SettingsStore) application.dataManager.settingsManager;

                profile.firstRun  = !ps.isFirstRunComplete();
                profile.age       = ps.getGlobalAge();
                // On first run sex is left null, while age, fitness and resting heart rate are
                // still filled from the settings.
                profile.sex       = profile.firstRun ? null : ps.getGlobalGender();
                profile.fitnessLevel = ps.getGlobalFitness();
                profile.restingHr    = ps.getRestingHeartRate();

                String hrMaxMode = ps.getHrMaxMode();
                // A mode of "manual" sets hrmaxKnown and records "shargal" as the formula. Any
                // other mode string is copied unchanged into hrmaxFormula.
                profile.hrmaxKnown   = "manual".equals(hrMaxMode);
                profile.hrmaxFormula = profile.hrmaxKnown ? "shargal" : hrMaxMode;
                profile.hrmaxValue   = ps.getHrMaxCalculated();

                profile.labProfile = ps.isManualPhysiologicalEnabled();
                profile.vt1        = ps.getManualVt1();
                profile.vt2        = ps.getManualVt2();
                profile.lactateRest = ps.getManualLactateRest();
                profile.lactateVt1  = ps.getManualLactateVt1();
                profile.lactateVt2  = ps.getManualLactateVt2();
                profile.lactateMax  = ps.getManualLactateMax();

                profile.sleepStartHour   = ps.getSleepStartHour();
                profile.sleepStartMinute = ps.getSleepStartMinute();
                profile.sleepEndHour     = ps.getSleepEndHour();
                profile.sleepEndMinute   = ps.getSleepEndMinute();
                // A saved window of 00:00 to 23:59 means all-day wear: nightWear becomes 1 and the
                // window is replaced by 00:00 to 06:00. Any other window gives nightWear 0 and is
                // kept as saved, for example 22:30 to 07:00.
                profile.nightWear = (profile.sleepStartHour == 0 && profile.sleepStartMinute == 0
                        && profile.sleepEndHour == 23 && profile.sleepEndMinute == 59) ? 1 : 0;
                if (profile.nightWear == 1) { // set appropriate time for sleep!
                    profile.sleepStartHour   = 0;
                    profile.sleepStartMinute = 0;
                    profile.sleepEndHour     = 6;
                    profile.sleepEndMinute   = 0;
                }

                // First run starts with method 4; later runs show the saved method.
                profile.trimpMethod = profile.firstRun ? 4 : ps.getChartTrimpMethod();

                ArrayList groups = app.health.GroupStore.loadGroups(PaiesqueApplication.instance);
                profile.joinedGroups    = groups.size();
                // Sharing counts as already on only when the setting is enabled and at least one
                // group is stored. With zero groups it is off even if the setting is on.
                profile.sharingAlreadyOn = ps.isSharingEnabled() && !groups.isEmpty();
                profile.shareEnabled     = profile.sharingAlreadyOn;
                profile.shareUserName    = ps.getStringOrDefault("sharing_user_name", "");

                activity.runOnUiThread(new app.dispatch.EventDispatcher(activity, 29, profile));
                return;
            case 25:
                final app.listeners2.WizardStepPage step = (app.listeners2.WizardStepPage) this.target;
                final SetupWizardActivity act = (SetupWizardActivity) step.host;
                // The connection test runs on this thread, and only the resulting text reaches the
                // UI thread via DispatchTask kind 0. With no selected server the text is "No
                // server in the list."; otherwise it is the formatted address, then ": ", then the
                // test result.
                final ServerConfig selected = app.health.PrefsProvider.selectedServer(act);
                final String message = selected == null
                        ? "No server in the list."
                        : app.util.DateUtils2.formatServer(selected.address) + ": "
                                + HealthSharingHelper.testServerConnection(act, selected);
                act.runOnUiThread(new app.listeners2.DispatchTask(step, 0, message));
                return;
            case 26:
                DispatchHolder hrmPollHolder = (DispatchHolder) this.target;
                // The re-post in finally keeps the 5 s cycle going even when a pass throws. While
                // no recording is active, the checks are skipped but the next pass is still
                // scheduled.
                try {
                    if (RecordingService.recordingActive) {
                        long now = System.currentTimeMillis();
                        ByteBufferPool proto = (ByteBufferPool) hrmPollHolder.delegate;
                        // Iterates over a copy of the connected addresses, so the live set can
                        // change during the loop without affecting it.
                        for (String addr : new HashSet<String>(((BleHeartRateManager) proto.owner).connectedAddresses)) {
                            long lastSeen = Math.max(
                                    ((Long) ((BleHeartRateManager) proto.owner).lastNotifyByAddress.getOrDefault(addr, 0L)).longValue(),
                                    ((Long) ((BleHeartRateManager) proto.owner).lastNotifyByAddress.getOrDefault(addr, 0L)).longValue());
                            // skip devices that have not sent anything yet
                            if (lastSeen <= 0) continue;
                            // A device is reconnected once it has been silent for 30 s or more. A
                            // last packet 42 000 ms ago gives the reason "no heart rate packet for
                            // 42 s", while 29 999 ms does nothing. An address with no stored GATT
                            // is not reconnected.
                            long silence = now - lastSeen;
                            if (silence >= 30_000L) {
                                BleHeartRateManager mgr = (BleHeartRateManager) proto.owner;
                                BluetoothGatt gatt = (BluetoothGatt) mgr.gattByAddress.get(addr);
                                if (gatt != null) {
                                    mgr.reconnect(gatt, addr, "no heart rate packet for " + (silence / 1000) + " s");
                                }
                            }
                        }
                    }
                } finally {
                    ((Handler)hrmPollHolder.target).postDelayed((DispatchRunnable)hrmPollHolder.extra, 5_000L);
                }
                return;
            case 27:
                {
                    // Tears everything down in order: the connecting set is cleared, then each
                    // non-null GATT is disconnected and closed before the GATT map is cleared.
                    // After that the per-address maps are emptied, and each smoothing window is
                    // reset before its map is cleared.
                    BleHeartRateManager manager = (BleHeartRateManager)this.target;
                    java.util.concurrent.ConcurrentHashMap<String, app.device.SmoothingWindow> smoothing = manager.hrvWindowByAddress;
                    manager.connectingSet.clear();
                    java.util.concurrent.ConcurrentHashMap<String, BluetoothGatt> gatts = manager.gattByAddress;
                    for (android.bluetooth.BluetoothGatt g : gatts.values()) {
                        if (g != null) { g.disconnect(); g.close(); }
                    }
                    gatts.clear();
                    manager.connectedAddresses.clear(); manager.connectRetryByAddress.clear(); manager.setupStepByAddress.clear(); manager.rrIntervalsByAddress.clear();
                    for (app.device.SmoothingWindow w : smoothing.values()) w.reset();
                    smoothing.clear(); manager.heartRateByAddress.clear();
                    return;
                }
                
            case 28:
                ((HealthConnectUploader)this.target).flushPending();
                if (((HealthConnectUploader)this.target).running)
                    ((Handler)((HealthConnectUploader)this.target).handler).postDelayed(
                        (DispatchRunnable)((HealthConnectUploader)this.target).compatFlag, 60_000L);
                return;
            // Any kind not listed above, including negative values, dismisses the target as a
            // DialogInterface.
            default:
                ((DialogInterface) this.target).dismiss();
        }
    }

    /**
     * Only the message is kept as the target, and kind is fixed at 14, which routes run() to
     * deliverMessage.
     */
    public DispatchRunnable(ImportState state, ScanTask2 message) {
        this.kind = 14;
        this.target = message;
    }

    /**
     * Kind is fixed at 21 with the snapshotter as the target.
     */
    public DispatchRunnable(MapSnapshotter snapshotter, String name) {
        this.kind = 21;
        this.target = snapshotter;
    }
}
