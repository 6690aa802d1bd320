/*
 * Sends daily sample files to each active group in FULL mode and records, per group, the earliest
 * day that still has to be sent. run first normalises the start day. It then hands each target a
 * DailySampleWriter through sendToTarget. On a null result, it merges that day's start into a JSON
 * object of target ids kept in settings.
 */
package app.device;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;

import app.core.SettingsStore;
import app.health.ChatTarget;
import app.health.PrefsProvider;
import app.health.EntryKey;
import app.log.AppLogger;
import app.time.DateUtils2;
import app.theme.ThemeColors;
import org.json.JSONException;
import org.json.JSONObject;

public final class UnsentDaysTask implements Runnable {
    public final HeartRateExporter store;
    public final long fromDayMillis;
    public final ArrayList dayFiles;

    public UnsentDaysTask(HeartRateExporter store, long fromDayMillis, ArrayList dayFiles) {
        this.store = store;
        this.fromDayMillis = fromDayMillis;
        this.dayFiles = dayFiles;
    }

    @Override
    public void run() {
        HeartRateExporter store = this.store;
        long fromDayMillis = this.fromDayMillis;
        ArrayList dayFiles = this.dayFiles;
        long now = System.currentTimeMillis();
        LocalDate today = DateUtils2.toLocalDate(now);
        LocalDate fromDay;
        // A start of zero or less means today, and a start later than today is clamped back to
        // today, so the writer never begins in the future.
        if (fromDayMillis > 0L) {
            fromDay = DateUtils2.toLocalDate(fromDayMillis);
        } else {
            fromDay = today;
        }
        if (fromDay.isAfter(today)) {
            fromDay = today;
        }
        for (EntryKey target : store.loadActiveGroups()) {
            if (target.mode != ChatTarget.FULL) {
                continue;
            }
            // A null result from sendToTarget is treated as a send that did not reach this target.
            if (ThemeColors.sendToTarget(store.context, target,
                    new DailySampleWriter(store, dayFiles, fromDay, now)) == null) {
                // Remember the earliest day start that still has to be sent to this target
                Context context = store.context;
                String targetId = target.id;
                long dayStart = DateUtils2.startOfDayMillis(fromDay);
                // The read, merge and write of the stored JSON happen under one lock on
                // UnsentDaysStore.class, so tasks that synchronize on it cannot overwrite each
                // other's entries.
                synchronized (UnsentDaysStore.class) {
                    SettingsStore settings = PrefsProvider.getSettings(context);
                    JSONObject object = UnsentDaysStore.readUnsentDays(settings);
                    long previous = object.optLong(targetId, 0L);
                    long min;
                    // Keeps the earlier day: a missing entry reads as 0 and yields dayStart, while
                    // an entry one day older than dayStart is kept unchanged.
                    if (previous > 0L) {
                        min = Math.min(previous, dayStart);
                    } else {
                        min = dayStart;
                    }
                    try {
                        object.put(targetId, min);
                    } catch (JSONException e) {
                        // If the value cannot be put, nothing is written for this target and the
                        // loop moves on to the next one.
                        continue;
                    }
                    settings.putString("sharing_unsent_days_from", object.toString());
                    AppLogger.warn("UnsentDays", "day files not sent to a group, will retry from day start " + dayStart);
                }
            }
        }
    }
}
