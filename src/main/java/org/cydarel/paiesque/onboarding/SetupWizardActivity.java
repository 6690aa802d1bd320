/*
 * Runs a multi-page setup wizard whose layout is built in code: a toolbar with a Skip item, a step
 * label, a progress bar, a scrolling page area, footer text and Back/Next buttons. The pages are
 * WizardStep values taken from a seven-entry or a four-entry sequence, chosen by draft.quickSetup,
 * and showStep builds the page for stepIndex and hands it the shared SetupProfile draft. On a
 * fresh start a background task is queued while the progress bar shows. After recreation the draft
 * and index come back from the saved Bundle and the page is rebuilt at once. Toolbar, button and
 * back-press handling live in separate listener objects that receive this activity.
 */
package org.cydarel.paiesque.onboarding;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.emoji2.text.n_2;
import androidx.fragment.app.d0_2;

import androidx.appcompat.app.AppCompatActivity;
import app.wizard.SetupStep;
import app.dispatch.EventDispatcher;
import app.concurrent.AppExecutors;
import app.health.HealthSharingHelper;
import app.listeners2.GoalStep;
import app.listeners2.HealthConnectStep;
import app.listeners2.HeartRateStep;
import app.listeners2.NavigationListener;
import app.listeners2.ResultConsumer;
import app.listeners2.SetupProfile;
import app.listeners2.SetupWizardHandler;
import app.listeners2.SummaryStep;
import app.listeners2.WelcomeStep;
import app.listeners2.WizardStep;
import app.listeners2.WizardStepPage;
import app.runnables.DispatchRunnable;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cydarel.paiesque.R;

public class SetupWizardActivity extends AppCompatActivity {

    /**
     * Full sequence, used when draft.quickSetup is false; its length sets the upper bound of the
     * clamp in showStep.
     */
    public static final WizardStep[] ALL_STEPS = {
        WizardStep.WELCOME, WizardStep.DATA, WizardStep.PROFILE,
        WizardStep.NIGHT, WizardStep.GOAL, WizardStep.SHARING, WizardStep.SUMMARY
    };
    /**
     * Quick-setup sequence keeping the first three entries and SUMMARY; an index saved under one
     * sequence is clamped, not remapped, when the other one is active.
     */
    public static final WizardStep[] SHORT_STEPS = {
        WizardStep.WELCOME, WizardStep.DATA, WizardStep.PROFILE, WizardStep.SUMMARY
    };
    /** The name the step links use for ALL_STEPS. */
    public static final WizardStep[] FULL_STEPS = ALL_STEPS;

    public n_2 ui;

    public LinearLayout stepContainer;
    public ScrollView scrollView;
    public TextView footerText;
    public MaterialButton backButton;
    public MaterialButton nextButton;
    public DispatchRunnable dispatchTask;

    /**
     * Profile edited across pages; null until restored from saved state or assigned elsewhere, and
     * showStep reads it without a null check, so it must be set first.
     */
    public SetupProfile draft;
    /**
     * Position within whichever sequence showStep picks, not a WizardStep ordinal; saved under
     * "index" and clamped on every showStep call.
     */
    public int stepIndex;
    public volatile boolean ready;
    public ActivityResultLauncher launcher;
    public final ActivityResultLauncher<String[]> importLauncher;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public EventDispatcher draftSaver;
    public SetupStep currentStep;
    public TextView stepLabel;
    public ProgressBar progressBar;

    /**
     * registerForActivityResult must be called before the activity is STARTED, and the constructor
     * satisfies that; the same handler class also serves as the toolbar's menu listener.
     */
    public SetupWizardActivity() {
        importLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new SetupWizardHandler(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new n_2(this, '\0');

        LinearLayout root = ui.f();
        root.setBackgroundColor(ui.e(R.attr.colorSurface));

        MaterialToolbar toolbar = new MaterialToolbar(this);
        toolbar.setTitle("PAIesque setup");
        toolbar.getMenu().add("Skip").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(new SetupWizardHandler(this));
        root.addView(toolbar);

        stepLabel = ui.n("");
        stepLabel.setPadding(ui.g(24), 0, ui.g(24), 0);
        root.addView(stepLabel);

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar);

        scrollView = new ScrollView(this);
        stepContainer = ui.f();
        stepContainer.setPadding(ui.g(24), ui.g(8), ui.g(24), ui.g(24));
        scrollView.addView(stepContainer);
        // Zero height with weight 1 lets the scroll view take the vertical space left by root's
        // other children.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        footerText = ui.h();
        footerText.setPadding(ui.g(24), ui.g(8), ui.g(24), 0);
        root.addView(footerText);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setGravity(16);
        buttonRow.setPadding(ui.g(16), ui.g(8), ui.g(16), ui.g(12));

        backButton = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
        backButton.setText("Back");
        // One listener class serves both buttons, told apart by the second argument: 0 here, 1 for
        // Next.
        backButton.setOnClickListener(new NavigationListener(this, 0));
        buttonRow.addView(backButton);

        // Zero-width spacer with weight 1 absorbs the free width, pushing Next to the far end of
        // the row.
        buttonRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        nextButton = new MaterialButton(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(new NavigationListener(this, 1));
        buttonRow.addView(nextButton);
        root.addView(buttonRow);
        setContentView(root);

        // Also registered inside onCreate, which is still before the STARTED state.
        launcher = HealthSharingHelper.registerHealthPermissionLauncher(this, new ResultConsumer(0, this));

        getOnBackPressedDispatcher().addCallback(this, new d0_2(this, 1));

        // Restore path: the draft and index come from the Bundle written by onSaveInstanceState,
        // so the page can be shown at once.
        if (savedInstanceState != null && savedInstanceState.getBundle("draft") != null) {
            draft = SetupProfile.fromBundle(savedInstanceState.getBundle("draft"));
            stepIndex = savedInstanceState.getInt("index", 0);
            showStep();
        } else {
            // Fresh start: draft is still null, so showStep is not called on this path; the
            // progress bar is shown while the DispatchRunnable runs on the shared executor.
            progressBar.setVisibility(View.VISIBLE);
            AppExecutors.getInstance().executor.execute(new DispatchRunnable(24, this));
        }
    }

    public final void showStep() {
        WizardStep[] steps = draft.quickSetup ? SHORT_STEPS : ALL_STEPS;
        // Example: with quick setup on and stepIndex 5 restored from the full sequence, min(5, 3)
        // gives 3, which is SUMMARY; a negative index becomes 0.
        stepIndex = Math.max(0, Math.min(stepIndex, steps.length - 1));
        // Ordinals 1 to 6 each get a page, with WizardStepPage built in two modes (0 and 1);
        // ordinal 0 or any other value falls to WelcomeStep.
        WizardStep current = steps[stepIndex];
        // Page chosen by the step's ordinal
        currentStep = switch (current.ordinal()) {
            case 1 -> new HealthConnectStep(this);
            case 2 -> new HeartRateStep(this);
            case 3 -> new WizardStepPage(this, 0);
            case 4 -> new GoalStep(this);
            case 5 -> new WizardStepPage(this, 1);
            case 6 -> new SummaryStep(this);
            default -> new WelcomeStep(this);
        };
        // The old page view is removed before the new one is added, so the container holds one
        // page, and the scroll is reset so each page starts at its top.
        stepContainer.removeAllViews();
        stepContainer.addView(currentStep.createView(draft));
        footerText.setVisibility(View.GONE);
        scrollView.scrollTo(0, 0);
        // The entry at index 0 is not counted: the full sequence at index 3 reads "Step 3 of 6",
        // and quick setup's last page reads "Step 3 of 3".
        stepLabel.setVisibility(stepIndex == 0 ? View.GONE : View.VISIBLE);
        stepLabel.setText("Step " + stepIndex + " of " + (steps.length - 1));
        // INVISIBLE rather than GONE keeps Back's space in the row on the first page.
        backButton.setVisibility(stepIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        // Next is hidden whenever the page is a WelcomeStep and reads "Start" only on SUMMARY.
        nextButton.setVisibility(currentStep instanceof WelcomeStep ? View.GONE : View.VISIBLE);
        nextButton.setText(current == WizardStep.SUMMARY ? "Start" : "Next");
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Edits on the visible page are pulled into draft before bundling; while draft is null
        // nothing is saved, so recreation takes the fresh-start path again.
        if (draft != null) {
            if (currentStep != null) currentStep.saveTo(draft);
            outState.putBundle("draft", draft.toBundle());
            outState.putInt("index", stepIndex);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Before the first showStep currentStep is null, so nothing is forwarded.
        if (currentStep != null) currentStep.resume();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts work on this activity's own single-thread executor; tasks sent to
        // AppExecutors are not affected by it.
        executor.shutdownNow();
    }
}
