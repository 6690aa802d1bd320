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
 * scanned code), link:URL (a tap on a link in the screen's web page).
 * After each step it prints what the screen shows (and a new toast). Run it with README's start command.
 * Health Connect is stubs/healthconnect/HealthConnectStandIn (seed samples: -Dhc.seed=FILE), and
 * the app's requests for Health Connect permissions are granted as if the user allowed them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    private android.widget.Toast lastToast;

    @Test
    public void run() throws Exception {
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService.class, HealthConnectStandIn.install());
        // A phone creates the manifest's content providers as the process starts (androidx.startup
        // initializes WorkManager there); Robolectric creates one only when it is first asked for.
        for (android.content.pm.ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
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
            Toolbar toolbar = (Toolbar) findType(activity.getWindow().getDecorView(), Toolbar.class);
            Menu menu = toolbar != null ? toolbar.getMenu() : null;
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
        } else if (step.startsWith("reply:")) {
            reply(arg);
        } else if (step.startsWith("wait:")) {
            settle(Long.parseLong(arg));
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
            java.io.File shared = new java.io.File(activity.getCacheDir(), "shared/" + file.getName());
            shared.getParentFile().mkdirs();
            java.nio.file.Files.copy(file.toPath(), shared.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            answer = new Intent().setData(androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shared));
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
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
        if (!stack.isEmpty()) {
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
                shadowOf(current()).receiveResult(startIntent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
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
