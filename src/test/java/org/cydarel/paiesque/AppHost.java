package org.cydarel.paiesque;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.health.connect.aidl.IHealthConnectService;
import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.BooleanSupplier;

import app.core.SettingsStore;
import app.trends.PaiesqueDbManager;

import healthconnect.HealthConnectStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The host's part for tests of the Trends screen and its jobs: what the phone provides (Health
 * Connect, the content providers created at process start), the state after the first run, time
 * passing on the main looper while the app's background threads work, and heart-rate rows made
 * for a test.
 */
public final class AppHost {
    private AppHost() {
    }

    public static PaiesqueApplication app() {
        return (PaiesqueApplication) RuntimeEnvironment.getApplication();
    }

    /** Health Connect (the stand-in) and the manifest's content providers (WorkManager starts). */
    public static void phone() throws Exception {
        // Robolectric keeps static fields from test to test in one JVM, so the app's singletons of
        // an earlier test would outlive their Application: the process starts afresh.
        if (app().dataManager.context != app()) {
            app.trends.DataManager.instance = null;
            app.trends.TrendsJobCoordinator.instance = null;
            app().onCreate();
        }
        // WorkManager and androidx.startup, too, keep their instances in static fields: those of
        // an earlier test are dropped.
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
        startup.setAccessible(true);
        startup.set(null, null);
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        for (ProviderInfo provider : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app().getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
    }

    /** The database migration and the setup assistant are done, as after a first run. */
    public static void pastFirstRun() throws Exception {
        phone();
        app().getSharedPreferences("device_migration", Context.MODE_PRIVATE).edit().putBoolean("migration_v1_done", true).commit();
        // The start-up's one-time resets (the last one sets trimp_formula_reset) build the tables.
        until(() -> app().getSharedPreferences("trimp_formula_reset", Context.MODE_PRIVATE).getInt("version", 0) == 10, 10000);
        settings().markFirstRunComplete();
    }

    public static SettingsStore settings() {
        return (SettingsStore) app().dataManager.settingsManager;
    }

    public static PaiesqueDbManager db() {
        return (PaiesqueDbManager) app().dataManager.dbManager;
    }

    /** Lets the main looper run with the clock moving on, while background threads work. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, at most ms; returns whether it held. */
    public static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(100);
        }
        return true;
    }

    /** A device row (or the one of that name) and one heart-rate sample a minute from start on (epoch seconds); the device id. */
    public static long heartRate(String device, long startSec, int minutes, int bpm) {
        SQLiteDatabase db = db().getDatabase();
        ContentValues row = new ContentValues();
        row.put("NAME", device);
        row.put("MANUFACTURER", device);
        row.put("MODEL", "Test");
        row.put("PACKAGE_NAME", "test");
        long id = db.insert("devices", null, row);
        if (id == -1) id = count("SELECT _id FROM devices WHERE NAME = ?", device);
        for (int i = 0; i < minutes; i++) {
            long t = startSec + 60L * i;
            ZonedDateTime local = Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault());
            row.clear();
            row.put("TIMESTAMP", t);
            row.put("DEVICE_ID", id);
            row.put("HEART_RATE", bpm);
            row.put("LOCAL_DATE", local.getYear() * 10000 + local.getMonthValue() * 100 + local.getDayOfMonth());
            row.put("MINUTE_OF_DAY", local.getHour() * 60 + local.getMinute());
            db.insert("heart_rate_samples", null, row);
        }
        return id;
    }

    public static long count(String sql, String... args) {
        return android.database.DatabaseUtils.longForQuery(db().getDatabase(), sql, args);
    }

    /** The shown view whose text is the given one, in the tree under root; null if none. */
    public static android.view.View shown(android.view.View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = shown(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All shown texts under root, one string. */
    public static String texts(android.view.View root) {
        StringBuilder all = new StringBuilder();
        if (!root.isShown()) return "";
        if (root instanceof android.widget.TextView) all.append(((android.widget.TextView) root).getText()).append('\n');
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    /** Drags down on the pull-to-refresh layout; Robolectric draws no frames, so the end of the
     * spinner's animation, which calls the listener, is played by the host as the Launcher does. */
    public static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 10;
        long t = android.os.SystemClock.uptimeMillis();
        android.view.View window = view.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 20 * i, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
        if (view.isRefreshing()) {
            java.lang.reflect.Field listener = view.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        }
    }

    /** Taps the shown text under root: the click goes to the text's nearest clickable view. */
    public static void tap(android.view.View root, String text) {
        android.view.View view = shown(root, text);
        if (view == null) throw new AssertionError("Nothing shown as " + text + " in\n" + texts(root));
        while (!view.isClickable() && view.getParent() instanceof android.view.View) view = (android.view.View) view.getParent();
        view.performClick();
    }

    /**
     * The permission dialog's answer to the activity's last request, as the system delivers it
     * (the activity then takes new requests again).
     */
    public static void answerPermissions(android.app.Activity activity, boolean allow) throws Exception {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) shadowOf(app()).grantPermissions(request.requestedPermissions[i]);
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        android.content.Intent answer = new android.content.Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        java.lang.reflect.Method dispatch = android.app.Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, android.content.Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, answer);
    }
}
