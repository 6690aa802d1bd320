/*
 * Shows a help page in a WebView, chosen by the device language, and animates a floating action
 * button and a message text into view, then keeps them pulsing until the activity is paused.
 * onCreate runs the intro animations and posts pulseStarter so the endless pulse begins once they
 * finish. It also builds and queues a snackbar with an action button, registers a document-picker
 * launcher and posts a delayed action. onPause cancels the pulse and shimmer and onResume reposts
 * pulseStarter, so pulseSet and textShimmer are the state these lifecycle methods and
 * startPulseAnimation pass between them.
 */
package org.cydarel.paiesque;

import viewcompat.ViewAttachCompat;
import viewcompat.ViewCompatHelper;

import callback.ImportResultCallback;

import snackbar.ActionSnackbar;
import snackbar.AnchorListener;
import snackbar.SnackbarActionListener;
import snackbar.SnackbarCallback;
import snackbar.SnackbarEntry;
import snackbar.SnackbarQueue;

import listeners.ClickHandler;

import tasks.DelayedAction;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.BounceInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Activity showing the Gadgetbridge import instructions.
 */
public class ImportActivity extends AppCompatActivity {

    /**
     * Registered in onCreate with the OpenDocument contract, so launching it takes an array of
     * MIME types and only works once onCreate has run; the picked document is delivered to
     * ImportResultCallback.
     */
    public ActivityResultLauncher<String[]> importLauncher;

    /**
     * fab and messageView stay null until onCreate finds them, which is why onPause and onResume
     * check them before use.
     */
    public FloatingActionButton fab;
    public TextView messageView;

    /**
     * pulseSet and textShimmer stay null until startPulseAnimation first runs; onResume reads a
     * null pulseSet as a sign that the intro has not finished yet.
     */
    private AnimatorSet pulseSet;
    private ObjectAnimator textShimmer;
    /**
     * A single shared Runnable lets removeCallbacks drop an earlier post before a new one is
     * added, so at most one pending pulse start sits in the FAB's queue.
     */
    private final Runnable pulseStarter = this::startPulseAnimation;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        // Find the WebView in the layout
        WebView webView = findViewById(R.id.htmlContent);

        // Dynamically load locale-specific HTML content
        Locale defaultLocale = getResources().getConfiguration().getLocales().get(0);
        // Only the language code is compared, so any German variant such as de-AT or de-CH gets
        // the German page and every other language gets the default page.
        String currentLanguage = defaultLocale.getLanguage();
        if (currentLanguage.equals("de")) {
            webView.loadUrl("file:///android_asset/gadgetbridge_import_de.html");
        } else {
            webView.loadUrl("file:///android_asset/gadgetbridge_import.html");
        }


        // Initialize UI components
        fab = findViewById(R.id.fab);
        messageView = findViewById(R.id.messageView);

        // Set click listener for the FAB
        fab.setOnClickListener(new ClickHandler(4, this));

        // Initialize FAB and TextView with default states
        fab.setScaleX(0);
        fab.setScaleY(0);
        messageView.setAlpha(0);
        

        // Animation for FAB: Pop-in effect
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(fab, "scaleX", 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(fab, "scaleY", 0f, 1f);
        AnimatorSet fabPopIn = new AnimatorSet();
        fabPopIn.playTogether(scaleX, scaleY);
        // The pop-in runs from 500 ms to 1300 ms after start and settles with a bounce.
        fabPopIn.setDuration(800);
        fabPopIn.setInterpolator(new BounceInterpolator());
        fabPopIn.setStartDelay(500);
        fabPopIn.start();

        // Animation for TextView: Slow fade-in
        ObjectAnimator textFadeIn = ObjectAnimator.ofFloat(messageView, "alpha", 0f, 1f);
        textFadeIn.setDuration(500);
        // The fade starts at 1300 ms, just as the pop-in ends, and finishes at 1800 ms.
        textFadeIn.setStartDelay(1300);
        textFadeIn.start();

        // Start idle pulse animation for the FAB once the intro animations have finished
        fab.removeCallbacks(pulseStarter);
        // 1800 ms is where the text fade ends (1300 + 500), so the pulse starts only after both
        // intro animations are done; the removal just before drops any start that is still
        // pending.
        fab.postDelayed(pulseStarter, 1800);
        showSnackbar();

        // Register the activity result launcher
        importLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ImportResultCallback(this));

        // Post a delayed action to the main thread
        new Handler(Looper.getMainLooper()).postDelayed(new DelayedAction(12, this), 1000);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stop animations
        if (fab != null) {
            // Dropping the pending pulseStarter keeps a pulse from starting while paused;
            // cancelling the animators leaves isStarted false, which onResume checks to restart
            // them.
            fab.removeCallbacks(pulseStarter);
            fab.clearAnimation();
        }
        if (pulseSet != null) {
            pulseSet.cancel();
        }
        if (textShimmer != null) {
            textShimmer.cancel();
        }
        if (messageView != null) {
            messageView.clearAnimation();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restart the pulse animation if none is running
        if (fab != null && (pulseSet == null || !pulseSet.isStarted())) {
            fab.removeCallbacks(pulseStarter);
            fab.postDelayed(pulseStarter, pulseSet == null ? 1800 : 0);
        }
    }

    /**
     * Builds a snackbar by hand on the nearest suitable ancestor of messageView, fills in the
     * localized message and action, anchors it to messageView and hands it to the shared
     * SnackbarQueue; throws IllegalArgumentException when no ancestor qualifies.
     */
    public final void showSnackbar() {
        // Get localized strings from resources
        String message = getString(R.string.do_you_know_about_gadgetbridge);
        String actionText = getString(R.string.get_it);

        View rootView = messageView;
        int[] attrs = ActionSnackbar.STYLE_ATTRS;

        // Find a suitable parent view
        ViewGroup parent = null;
        View currentView = rootView;
        do {
            if (currentView instanceof CoordinatorLayout) {
                parent = (ViewGroup) currentView;
                break;
            } else if (currentView instanceof FrameLayout) {
                if (currentView.getId() == android.R.id.content) {
                    parent = (ViewGroup) currentView;
                    break;
                } else {
                    parent = (ViewGroup) currentView;
                }
            }
            if (currentView != null) {
                ViewParent p = currentView.getParent();
                currentView = (p instanceof View) ? (View) p : null;
            }
        } while (currentView != null);

        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }

        // Inflate the Snackbar layout
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Indexes 0 and 1 are the first two attributes of STYLE_ATTRS, and a missing attribute
        // reads as -1. The TypedArray is recycled right after reading, as the platform requires.
        TypedArray a = context.obtainStyledAttributes(ActionSnackbar.STYLE_ATTRS);
        int snackbarLayoutResId = a.getResourceId(0, -1);
        int actionLayoutResId = a.getResourceId(1, -1);
        a.recycle();

        // Both resources must resolve for the mtrl layout; if either reads -1, for example (id,
        // -1), the design layout is used instead. The layout is inflated without attaching it to
        // the parent.
        boolean hasCustomLayout = snackbarLayoutResId != -1 && actionLayoutResId != -1;
        int layoutId = hasCustomLayout ? R.layout.mtrl_layout_snackbar_include : R.layout.design_layout_snackbar_include;
        SnackbarContentLayout contentLayout = (SnackbarContentLayout) inflater.inflate(layoutId, parent, false);

        // Create the Snackbar
        ActionSnackbar snackbar = new ActionSnackbar(context, parent, contentLayout, contentLayout);

        // Set the message
        ((SnackbarContentLayout) snackbar.snackbarView.getChildAt(0)).getMessageView().setText(message);

        // Set duration to indefinite for no auto-dismissal
        snackbar.duration = BaseTransientBottomBar.LENGTH_INDEFINITE; // -2

        // Set an action button
        SnackbarActionListener snackbarListener = new SnackbarActionListener(this, snackbar);
        Button actionButton = ((SnackbarContentLayout) snackbar.snackbarView.getChildAt(0)).getActionView();
        // An empty or null action text hides the button, clears its click listener and sets
        // hasAction to false.
        if (!TextUtils.isEmpty(actionText)) {
            snackbar.hasAction = true; // Indicates that the Snackbar has an action
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(actionText);

            actionButton.setOnClickListener(new SnackbarActionListener(snackbar, snackbarListener));
        } else {
            actionButton.setVisibility(View.GONE);
            actionButton.setOnClickListener(null);
            snackbar.hasAction = false;
        }

        // Set an anchor view if available
        View anchorView = messageView;
        // Any earlier anchor listener is detached before the new one is made, so only one listener
        // tracks the anchor.
        AnchorListener oldListener = snackbar.anchorListener;
        if (oldListener != null) {
            oldListener.detach();
        }

        AnchorListener newListener = null;
        if (anchorView != null) {
            newListener = new AnchorListener(snackbar, anchorView);
            WeakHashMap weakHashMap = ViewCompatHelper.viewMap;
            // The global layout listener is added now only if the anchor is already attached; the
            // attach-state listener is registered either way, so the listener also gets later
            // attach and detach events.
            if (ViewAttachCompat.isAttachedToWindow(anchorView)) {
                anchorView.getViewTreeObserver().addOnGlobalLayoutListener(newListener);
            }
            anchorView.addOnAttachStateChangeListener(newListener);
        }
        snackbar.anchorListener = newListener;

        // Queue the snackbar for display
        SnackbarQueue manager = SnackbarQueue.getInstance();
        int duration = snackbar.duration;
        // Durations other than indefinite are adjusted for accessibility: on API 29+ the system's
        // recommended timeout is used, and below that the duration becomes indefinite when touch
        // exploration is on and an action exists. With the duration set to indefinite above, this
        // block is skipped and -2 is queued as it is.
        if (duration != BaseTransientBottomBar.LENGTH_INDEFINITE) { // Avoid custom logic for indefinite
            int requestedDuration = duration;
            int accessibilityDuration = Build.VERSION.SDK_INT >= 29
                    ? snackbar.accessibilityManager.getRecommendedTimeoutMillis(requestedDuration,
                        (snackbar.hasAction ? 4 : 0) | 3) // 4: controls, 3: icons and text
                    : !snackbar.hasAction || !snackbar.accessibilityManager.isTouchExplorationEnabled()
                            ? requestedDuration
                            : BaseTransientBottomBar.LENGTH_INDEFINITE;
            duration = accessibilityDuration;
        }

        SnackbarCallback content = snackbar.managerCallback;
        Object lock = manager.lock;
        // All queue changes happen under the manager's lock, so the current and next entries are
        // read and replaced as one step.
        synchronized (lock) {
            // If this snackbar is already showing, only its duration changes: pending handler
            // messages for the entry are removed, its timeout is rescheduled with the new value,
            // and nothing is queued.
            if (manager.isCurrent(content)) {
                SnackbarEntry current = (SnackbarEntry) manager.currentEntry;
                current.duration = duration;
                ((Handler) manager.handler).removeCallbacksAndMessages(current);
                manager.scheduleTimeout((SnackbarEntry) manager.currentEntry);
                return;
            }
            // A matching next entry is updated in place rather than queued twice; otherwise this
            // snackbar replaces whatever entry was next.
            SnackbarEntry next = (SnackbarEntry) manager.nextEntry;
            if (next != null && next.callbackRef.get() == content) {
                next.duration = duration;
            } else {
                manager.nextEntry = new SnackbarEntry(duration, content);
            }

            // When nothing is showing, or cancelEntry with code 4 returns false, the current slot
            // is cleared and the next entry is shown at once; when it returns true, nothing more
            // happens here.
            if (manager.currentEntry == null || !manager.cancelEntry((SnackbarEntry) manager.currentEntry, 4)) {
                manager.currentEntry = null;
                manager.showNextEntry();
            }
        }
    }


    /**
     * Each call builds new animators and replaces pulseSet and textShimmer; the previous ones are
     * not cancelled here, only in onPause.
     */
    public final void startPulseAnimation() {
        // Animation for pulsing effect
        ValueAnimator pulseX = ObjectAnimator.ofFloat(fab, "scaleX", 1f, 1.15f);
        ValueAnimator pulseY = ObjectAnimator.ofFloat(fab, "scaleY", 1f, 1.15f);
        ValueAnimator fadePulse = ObjectAnimator.ofFloat(fab, "alpha", 1f, 0.7f);

        // AnimatorSet has no repeat setting of its own, so the repeats go on each child. With
        // REVERSE, each 800 ms leg grows the FAB from 1 to 1.15 and dims it to 0.7, and the next
        // leg brings it back to 1 and full opacity.
        pulseX.setRepeatCount(ValueAnimator.INFINITE);
        pulseX.setRepeatMode(ValueAnimator.REVERSE);
        pulseY.setRepeatCount(ValueAnimator.INFINITE);
        pulseY.setRepeatMode(ValueAnimator.REVERSE);
        fadePulse.setRepeatCount(ValueAnimator.INFINITE);
        fadePulse.setRepeatMode(ValueAnimator.REVERSE);

        pulseSet = new AnimatorSet();
        pulseSet.playTogether(pulseX, pulseY, fadePulse);
        // Duration and interpolator set on the AnimatorSet apply to all three children, so every
        // leg lasts 800 ms and ends with a bounce.
        pulseSet.setDuration(800);
        pulseSet.setInterpolator(new BounceInterpolator());
        pulseSet.start();

        // Shimmer effect on the TextView
        textShimmer = ObjectAnimator.ofFloat(messageView, "alpha", 0.6f, 1f);
        textShimmer.setDuration(1200);
        textShimmer.setInterpolator(new BounceInterpolator());
        textShimmer.setRepeatCount(ValueAnimator.INFINITE);
        textShimmer.setRepeatMode(ValueAnimator.REVERSE);
        textShimmer.start();
    }

    public static final int NO_FLAG = 0;

}
