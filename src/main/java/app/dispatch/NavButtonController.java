package app.dispatch;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Handler;
import android.os.Looper;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import app.analysis.BackgroundTask;
import app.analysis.CenterInsetListener;
import app.analysis.NavigationClickListener;
import app.camera.CameraState;
import app.healthconnect.AppUtils;

import org.cydarel.paiesque.R;

/**
 * Navigation button controller: wires the navigation buttons, attaches their indicators and posts
 * an update task on the main thread. The camera constructor reuses the same fields for its own
 * state.
 */
public final class NavButtonController  {

    /**
     * Fields are typed Object because the navigation and camera constructors store different types
     * in them. Code reading a field must know which constructor filled it.
     */
    public Handler handler;
    public boolean updatePending = false;
    public Object updateTask;             // stable reference for removeCallbacks

    public Object rightButton;

    public final Object extraButton;

    public final Object chatButton;

    public Object rightIndicator;

    public final Object extraIndicator;

    public final Object chatIndicator;

    public final Object host;

    public NavButtonController(
            final AppCompatActivity reference,
            final MaterialButtonToggleGroup toggleGroup,
            final MaterialButton leftButton,
            final MaterialButton rightButton,
            final MaterialButton extraButton,
            final int lastNavigationTabIndex
    ) {
        this.handler = new Handler(Looper.getMainLooper());
        this.updatePending = false;
        this.host = reference;
        this.rightButton = rightButton;
        this.extraButton = extraButton;
        // each button reports its own index
        leftButton.setOnClickListener(
                new NavigationClickListener(reference, 0)
        );
        rightButton.setOnClickListener(
                new NavigationClickListener(reference, 1)
        );
        extraButton.setOnClickListener(
                new NavigationClickListener(reference, 2)
        );
        // if we have a chat button, attach same button logic above
        this.chatButton = (MaterialButton) toggleGroup.findViewById(R.id.btn_chat);
        // findViewById returns null when the group has no btn_chat; then the chat button gets no
        // listener and no indicator.
        if (this.chatButton != null) {
            ((MaterialButton) this.chatButton).setOnClickListener(
                    new NavigationClickListener(reference, 3)
            );
        }
        // highlight active navigation tab
        toggleGroup.check(lastNavigationTabIndex);
        // The left button never gets an indicator.
        this.rightIndicator = attachIndicator(rightButton);
        this.extraIndicator = attachIndicator(extraButton);
        if (this.chatButton != null) {
            this.chatIndicator = attachIndicator((MaterialButton) this.chatButton);
        } else {
            this.chatIndicator = null;
        }
    }

    /** Builds a hidden indicator for a navigation button and binds it:
     *  sized from the display density and re-centered whenever the button lays out. */
    public BadgeDrawable attachIndicator(final MaterialButton button) {
        final AppCompatActivity reference = (AppCompatActivity) this.host;
        // create the indicator, hidden at first
        final BadgeDrawable indicator = BadgeDrawable.create(reference);
        indicator.setVisible(false);

        // baseline dpi density based on host device resolution
        final float density = reference.getResources().getDisplayMetrics().density;
        // detail the indicator width & height
        final int badgeSizePx = (int) (density * 14.0F);
        // add the indicator and its proportions to the individual details of the button
        button.addOnLayoutChangeListener(
                new CenterInsetListener(indicator, badgeSizePx, button)
        );
        // View.post defers the task until the button is attached, rather than running it now.
        button.post(new BackgroundTask(indicator, 5, button));
        return indicator;
    }

    public NavButtonController(
            final CameraState cameraState,
            final ResultSink resultSink,
            final Handler handler
    ) {
        this.updatePending = false;
        this.extraIndicator = new Object();
        this.chatButton = new c6.e_2(1, this);
        this.chatIndicator = new a0.a_2(7, this);
        AppUtils.ensureMainThread();
        this.host = cameraState;
        this.updateTask = resultSink;
        this.extraButton = handler;
    }

    /** Posts the update task, creating it on first use. */
    public void scheduleUpdate() {
        // Created lazily and reused. removeCallbacks matches by identity, so cancelUpdate can
        // remove only this same instance.
        if (this.updateTask == null) this.updateTask = new androidx.activity.i(15, this);
        this.handler.post((androidx.activity.i) this.updateTask);
    }

    /** Removes the posted update task. */
    public void cancelUpdate() {
        this.handler.removeCallbacks((androidx.activity.i) this.updateTask);
    }
}
