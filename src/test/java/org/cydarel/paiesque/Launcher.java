package org.cydarel.paiesque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.health.connect.aidl.IHealthConnectService;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import healthconnect.HealthConnectStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app the way the phone does, with Robolectric as the host: the manifest's launcher
 * activity under the real Application, then the steps given in -Dsteps, separated by ';':
 * click:TEXT|ID, longclick:TEXT|ID, menu:TITLE, type:ID=TEXT, back, wait:MS, shot:FILE.png,
 * pull:ID (drag down on it, as for pull to refresh), reply:FILE|TEXT (another app's answer to
 * the screen's last request: the camera's photo or video, the picker's file or folder, or a
 * scanned code), link:URL (a tap on a link in the screen's web page), pick:SHOWN|ID=ITEM (an item of
 * a drop-down), slide:ID=VALUE, time:ID=HH:MM, pinch:ID, pan:ID=DX (two fingers, DX px right), tap:ID=X,Y, maptap:LAT,LON (a point of the view, in px),
 * notify:TITLE (a notification's action, or the notification), send:FILE|TEXT (another app shares
 * it), search:TEXT (the toolbar's search field), open:NAME (a declared activity, by its name),
 * idle:MIN (the phone left untouched MIN minutes; scheduled work due then runs).
 * After each step it prints what the screen shows (and a new toast or notification). Run it with README's start command.
 * Health Connect is stubs/healthconnect/HealthConnectStandIn (seed samples: -Dhc.seed=FILE), and
 * the app's requests for Health Connect permissions are granted as if the user allowed them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen (Robolectric's default is 320 x 470 dp, where the analysis map gets no height).
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class Launcher {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** Intents the host started (open:, send:): their activities have no caller to take a result. */
    private final Set<Intent> fromHost = new HashSet<>();
    private android.widget.Toast lastToast;
    private final java.util.Map<String, String> notified = new java.util.HashMap<>();
    private long idled;

    @Test
    public void run() throws Exception {
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        // A phone creates the manifest's content providers as the process starts (androidx.startup
        // initializes WorkManager there); Robolectric creates one only when it is first asked for.
        // WorkManager (which the start-up provider would start) is started on the host's clock: wall time
        // plus the time idle: let pass, so scheduled work runs when due.
        androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().setClock(() -> System.currentTimeMillis() + idled).build());
        for (android.content.pm.ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            if (!provider.name.equals("androidx.startup.InitializationProvider")) {
                RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
            }
        }
        String downloads = System.getProperty("downloads");
        if (downloads != null) {
            // -Ddownloads=DIR: the files the app saves to Downloads (MediaStore) are written to DIR under their names.
            org.robolectric.shadows.ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            for (int id = 0; id < 100; id++) {
                media.registerOutputStreamSupplier(android.net.Uri.parse("content://media/external/downloads/" + id), () -> {
                    List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts = media.getInsertStatements();
                    String name = inserts.get(inserts.size() - 1).getContentValues().getAsString("_display_name");
                    try {
                        return new FileOutputStream(new java.io.File(downloads, name));
                    } catch (java.io.FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
        org.cydarel.paiesque.recording.RecordingHost.install(System.getProperty("sensor"));
        String serverPort = System.getProperty("server");
        if (serverPort != null) {
            // -Dserver=PORT or -Dserver=on (any free port): the sharing server stand-in, to add in Sharing settings.
            System.out.println("Sharing server at " + server.SharingServer.start("on".equals(serverPort) ? 0 : Integer.parseInt(serverPort), null, null).baseUrl());
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        start(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        settle(500);
        print("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                settle(500);
                print(step.trim());
            }
        }
    }

    private void step(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        View root = screenRoot();
        if (step.startsWith("click:")) {
            click(find(root, arg));
        } else if (step.startsWith("longclick:")) {
            View view = find(root, arg);
            while (!view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performLongClick();
        } else if (step.startsWith("type:")) {
            String[] kv = arg.split("=", 2);
            ((EditText) find(root, kv[0])).setText(kv[1]);
        } else if (step.startsWith("menu:")) {
            Activity activity = current();
            Menu menu = toolbarMenu();
            MenuItem item = menu != null ? findItem(menu, arg) : null;
            if (item == null) {
                throw new IllegalArgumentException("No menu item " + arg);
            }
            if (!menu.performIdentifierAction(item.getItemId(), 0)) {
                activity.onOptionsItemSelected(item);
            }
        } else if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            } else if (current() instanceof AppCompatActivity) {
                ((AppCompatActivity) current()).getOnBackPressedDispatcher().onBackPressed();
            } else {
                current().onBackPressed();
            }
        } else if (step.startsWith("pull:")) {
            pull(find(root, arg));
        } else if (step.startsWith("link:")) {
            // A tap on a link to URL in the page of the screen's WebView (Robolectric's loads no page).
            android.webkit.WebView web = (android.webkit.WebView) findType(root, android.webkit.WebView.class);
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg)) {
                web.loadUrl(arg);
            }
        } else if (step.startsWith("pick:")) {
            // The drop-down showing SHOWN (or with that id), opened, and its item ITEM chosen.
            String[] kv = arg.split("=", 2);
            View view = find(root, kv[0]);
            while (!(view instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (Views.text(list.getAdapter().getView(i, null, list), kv[1]) != null) {
                    list.setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("No item " + kv[1]);
        } else if (step.startsWith("slide:")) {
            String[] kv = arg.split("=", 2);
            View view = find(root, kv[0]);
            if (view instanceof com.google.android.material.slider.RangeSlider) {
                Touch.slide((com.google.android.material.slider.RangeSlider) view, Float.parseFloat(kv[1]));
            } else {
                Touch.slide((com.google.android.material.slider.Slider) view, Float.parseFloat(kv[1]));
            }
        } else if (step.startsWith("time:")) {
            String[] kv = arg.split("=", 2);
            android.widget.TimePicker picker = (android.widget.TimePicker) find(root, kv[0]);
            picker.setHour(Integer.parseInt(kv[1].split(":")[0]));
            picker.setMinute(Integer.parseInt(kv[1].split(":")[1]));
        } else if (step.startsWith("pan:")) {
            String[] kv = arg.split("=", 2);
            Touch.pan(find(root, kv[0]), Float.parseFloat(kv[1]));
        } else if (step.startsWith("maptap:")) {
            // The map's renderer stand-in draws nothing: a tap where the map shows LAT,LON, as a user taps the marker seen there.
            String[] ll = arg.split(",");
            org.maplibre.android.maps.MapView view = (org.maplibre.android.maps.MapView) findType(root, org.maplibre.android.maps.MapView.class);
            view.getMapAsync(map -> {
                android.graphics.PointF at = map.getProjection().toScreenLocation(new org.maplibre.android.geometry.LatLng(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
                Touch.tap(view, at.x, at.y);
            });
        } else if (step.startsWith("pinch:")) {
            Touch.pinch(find(root, arg));
        } else if (step.startsWith("tap:")) {
            String[] kv = arg.split("=", 2);
            Touch.tap(find(root, kv[0]), Float.parseFloat(kv[1].split(",")[0]), Float.parseFloat(kv[1].split(",")[1]));
        } else if (step.startsWith("notify:")) {
            notification(arg).send();
        } else if (step.startsWith("send:")) {
            // Another app shares the file FILE (through a content URI) or the text TEXT: ACTION_SEND
            // goes to the activity that takes it, as the phone's chooser offers it.
            java.io.File file = new java.io.File(arg);
            Intent send = new Intent(Intent.ACTION_SEND);
            if (file.exists()) {
                String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
                send.setType(type != null ? type : "application/octet-stream").putExtra(Intent.EXTRA_STREAM, shared(current(), file))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
            }
            ResolveInfo target = current().getPackageManager().queryIntentActivities(send, 0).get(0);
            fromHost.add(send.setClassName(target.activityInfo.packageName, target.activityInfo.name));
            start(send);
        } else if (step.startsWith("search:")) {
            Menu menu = toolbarMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getActionView() instanceof androidx.appcompat.widget.SearchView) {
                    menu.getItem(i).expandActionView();
                    ((androidx.appcompat.widget.SearchView) menu.getItem(i).getActionView()).setQuery(arg, true);
                }
            }
            // Robolectric's WebView loads no page: the host finds the word in the page's text, as a phone's does.
            android.webkit.WebView web = (android.webkit.WebView) findType(root, android.webkit.WebView.class);
            if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                String page = shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").toLowerCase();
                System.out.println("(page: " + (page.split(java.util.regex.Pattern.quote(arg.toLowerCase()), -1).length - 1) + " matches of " + arg + ")");
            }
        } else if (step.startsWith("open:")) {
            // As the host can (am start -n): a declared activity by its name, .NAME in the app's package.
            String name = arg.startsWith(".") ? current().getPackageName() + arg : arg;
            current().getPackageManager().getActivityInfo(new android.content.ComponentName(current(), name), 0);
            Intent intent = new Intent().setClassName(current(), name);
            fromHost.add(intent);
            start(intent);
        } else if (step.startsWith("reply:")) {
            reply(arg);
        } else if (step.startsWith("wait:")) {
            settle(Long.parseLong(arg));
        } else if (step.startsWith("idle:")) {
            // The phone lies untouched for MIN minutes: the host's clock moves on at once, so work scheduled for then runs.
            idled += java.time.Duration.ofMinutes(Long.parseLong(arg)).toMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(Long.parseLong(arg)));
        } else if (step.startsWith("shot:")) {
            View view = screenRoot();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(arg)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + arg);
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /**
     * Answers the current screen's last request to another app, as that app does: the camera
     * writes FILE to the output the app gave, a picker hands FILE over through the app's
     * FileProvider, the folder picker hands over the folder FILE, and the code scanner's screen
     * returns TEXT.
     */
    private void reply(String value) throws Exception {
        Activity activity = current();
        java.io.File file = new java.io.File(value);
        if (!file.exists()) {
            // The code scanner's screen is open: it reads TEXT from the camera and returns it.
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
            activity.finish();
            return;
        }
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.net.Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Intent answer;
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())) {
            answer = new Intent().setData(FolderDocumentsProvider.tree(file));
        } else if (output != null) {
            try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                java.nio.file.Files.copy(file.toPath(), out);
            }
            answer = null;
        } else {
            answer = new Intent().setData(shared(activity, file));
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** FILE as another app hands it over: a content URI (here through the app's FileProvider). */
    private static android.net.Uri shared(Activity activity, java.io.File file) throws java.io.IOException {
        java.io.File shared = new java.io.File(activity.getCacheDir(), "shared/" + file.getName());
        shared.getParentFile().mkdirs();
        java.nio.file.Files.copy(file.toPath(), shared.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shared);
    }

    private Menu toolbarMenu() {
        Toolbar toolbar = (Toolbar) findType(current().getWindow().getDecorView(), Toolbar.class);
        return toolbar != null ? toolbar.getMenu() : null;
    }

    /** The action titled TITLE of a posted notification, or else the notification titled TITLE (a tap on it). */
    private static android.app.PendingIntent notification(String title) {
        for (android.service.notification.StatusBarNotification posted : RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
            android.app.Notification n = posted.getNotification();
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                if (title.contentEquals(n.actions[i].title)) {
                    return n.actions[i].actionIntent;
                }
            }
            if (title.contentEquals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                return n.contentIntent;
            }
        }
        throw new IllegalArgumentException("No notification or action " + title);
    }

    /** Drags a finger 600 px down from the top of the view, as for pull to refresh. */
    private static void pull(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 10;
        long t = android.os.SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 20 * i, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
        // The drag set the spinner refreshing; its listener is called when the spinner's view
        // animation ends, and Robolectric draws no frames, so the host calls it here.
        if (view instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout
                && ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) view).isRefreshing()) {
            try {
                java.lang.reflect.Field listener = view.getClass().getDeclaredField("mListener");
                listener.setAccessible(true);
                ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A row of a list (a dialog's items) is clicked through its list, as a tap does. */
    private static void click(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // A tap on a plain text lands on the nearest clickable view around it (a card).
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                intents.remove(intents.size() - 1);
                ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                (gone.get().isFinishing() ? gone : gone.pause().stop()).destroy();
            }
        }
        // As on a phone, an activity already in the task takes the intent in onNewIntent: the top one
        // if single top, one brought to the front (REORDER_TO_FRONT), or one whose upper ones close
        // (CLEAR_TOP; without single top it closes too and is made anew).
        int at = -1;
        for (int i = 0; i < stack.size(); i++) {
            at = stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName()) ? i : at;
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(intent) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean top = at >= 0 && at == stack.size() - 1, running = !stack.isEmpty();
        if (at >= 0 && (flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0 || top && singleTop) {
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > at + 1) {
                    intents.remove(intents.size() - 1);
                    ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                    (gone.get().isFinishing() ? gone : gone.pause().stop()).destroy();
                }
            } else if (!top) {
                stack.get(stack.size() - 1).pause().stop();
                stack.add(stack.remove(at));
                intents.add(intents.remove(at));
            }
            ActivityController<? extends Activity> found = stack.get(stack.size() - 1);
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && !singleTop) {
                intents.remove(intents.size() - 1);
                stack.remove(stack.size() - 1);
                (top ? found.pause().stop() : found).destroy();
                running = false;
            } else {
                (top ? found : found.restart()).newIntent(intent);
                if (!top) {
                    found.resume();
                }
                return;
            }
        }
        if (running) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(controller);
        intents.add(intent);
        // As on a phone, an activity that finishes in onCreate is destroyed without being shown.
        if (controller.create().get().isFinishing()) {
            stack.remove(stack.size() - 1).destroy();
            intents.remove(intents.size() - 1);
            return;
        }
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    private static int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE; // a library's activity the manifest doesn't list
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets background threads and the main looper run, following started and finished activities. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // The host's clock moves on with the wait, so posted delays and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            org.cydarel.paiesque.recording.RecordingHost.serve();
            if (!stack.isEmpty()) {
                answerHealthPermissions();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            } else if (next != null) {
                System.out.println("(intent for another app: " + next + ")");
            }
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).destroy();
                    intents.remove(i);
                }
            }
            while (stack.size() > 1 && current().isFinishing()) {
                Activity done = current();
                stack.remove(stack.size() - 1).pause().stop().destroy();
                Intent startIntent = intents.remove(intents.size() - 1);
                if (!fromHost.contains(startIntent)) {
                    shadowOf(current()).receiveResult(startIntent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                stack.get(stack.size() - 1).restart().resume();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Grants a pending request that names android.permission.health.* ones and hands the result to the activity. */
    private void answerHealthPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null || Arrays.stream(request.requestedPermissions).noneMatch(p -> p.startsWith("android.permission.health."))
                || !answered.add(request)) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (request.requestedPermissions[i].startsWith("android.permission.health.")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = current().checkSelfPermission(request.requestedPermissions[i]);
        }
        // Delivered as the system does, so the activity takes later requests again.
        Intent answer = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(current(), request.requestCode, answer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View screenRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    private void print(String after) {
        System.out.println("=== after " + after + ": " + current().getClass().getSimpleName() + " \"" + current().getTitle() + "\"");
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("  (toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
            lastToast = toast;
        }
        for (android.service.notification.StatusBarNotification posted : RuntimeEnvironment.getApplication()
                .getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
            android.os.Bundle extras = posted.getNotification().extras;
            StringBuilder line = new StringBuilder("  (notification: " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            android.os.Parcelable[] messages = extras.getParcelableArray(android.app.Notification.EXTRA_MESSAGES);
            for (int i = 0; messages != null && i < messages.length; i++) {
                line.append(" | ").append(((android.os.Bundle) messages[i]).getCharSequence("sender")).append(": ").append(((android.os.Bundle) messages[i]).getCharSequence("text"));
            }
            for (int i = 0; posted.getNotification().actions != null && i < posted.getNotification().actions.length; i++) {
                line.append(" [").append(posted.getNotification().actions[i].title).append("]");
            }
            if (!line.toString().equals(notified.put(posted.getKey(), line.toString()))) {
                System.out.println(line + ")");
            }
        }
        printTexts(current().getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  --- dialog");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + (view instanceof EditText ? "[" + shown + "]" : shown.toString()));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static View find(View view, String key) {
        View found = findView(view, key);
        if (found == null) {
            throw new IllegalArgumentException("Nothing shown as " + key);
        }
        return found;
    }

    private static View findView(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() != View.NO_ID) {
            try {
                if (key.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (RuntimeException ignored) {
                // a generated id has no name
            }
        }
        if (view instanceof TextView && key.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && key.contentEquals(view.getContentDescription())
                || view instanceof EditText && key.contentEquals(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findType(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && title.contentEquals(item.getTitle())) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = findItem(item.getSubMenu(), title);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }
}
