/*
 * Builds the sharing settings screen in code: a scroll view holds a padded vertical layout, shown
 * through ScreenScaffold with a loading line, and the layout is then handed to a background task.
 * addOption and createOutlinedButton make radio options and outlined buttons for such a layout.
 * changeIdentityPhrase puts a phrase change behind a length check and a confirmation dialog.
 */
package org.cydarel.paiesque.settings;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.concurrent.AppExecutors;
import app.core.SettingsStore;
import app.trends.DataManager;
import app.analysis.BackgroundTask;
import app.analysis.DialogClickListener;
import screens.ScreenScaffold;

import org.cydarel.paiesque.PaiesqueApplication;
import org.cydarel.paiesque.R;

public class SharingSettingsActivity extends AppCompatActivity {

    public static final int NO_VALUE = 0;

    public androidx.emoji2.text.n_2 uiFactory;
    public SettingsStore settings;

    public static void runInBackground(Runnable r) {
        AppExecutors.getInstance().executor.execute(r);
    }

    /**
     * Each option keeps its value as its view tag and gets a generated id, because a RadioGroup
     * tracks its checked child by id. The option whose value equals currentValue starts checked;
     * if no value matches, nothing is checked.
     */
    public final void addOption(RadioGroup radioGroup, String label, int value, int currentValue) {
        RadioButton rb = new RadioButton(this);
        rb.setText(label);
        rb.setTextSize(16f);
        rb.setTag(value);
        rb.setId(View.generateViewId());
        radioGroup.addView(rb);
        if (value == currentValue) rb.setChecked(true);
    }

    public final MaterialButton createOutlinedButton(String text, View.OnClickListener listener) {
        MaterialButton button = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only an end margin is set, which spaces out buttons placed side by side in a row.
        params.setMarginEnd(uiFactory.g(8));
        button.setLayoutParams(params);
        return button;
    }

    public final void changeIdentityPhrase(String newPhrase, String currentPhrase) {
        // Only the new phrase is trimmed before comparing, so added spaces around an unchanged
        // phrase do not count as a change, and an equal phrase returns silently.
        if (newPhrase.trim().equals(currentPhrase)) return;
        // The 16-character minimum is measured after trimming, so 15 letters padded with spaces is
        // still refused.
        if (newPhrase.trim().length() < 16) {
            Toast.makeText(this, "The phrase needs at least 16 characters.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Change identity phrase?");
        builder.setMessage("You become a new member in every group. Your private chats start over." +
                " Use this to take over the identity of another install or the browser.");
        // Cancel has no listener and only closes the dialog. Change passes on the untrimmed
        // phrase.
        builder.setPositiveButton("Change", new DialogClickListener(this, 4, newPhrase));
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiFactory = new androidx.emoji2.text.n_2(this, '\0');

        PaiesqueApplication application = (PaiesqueApplication) getApplication();
        DataManager dm = application.dataManager;
        settings = (SettingsStore) dm.settingsManager;

        ScrollView scrollView = new ScrollView(this);
        LinearLayout root = uiFactory.f();
        root.setPadding(uiFactory.g(16), uiFactory.g(8), uiFactory.g(16), uiFactory.g(32));
        scrollView.addView(root);
        ScreenScaffold.setContent(this, scrollView, "Sharing settings");

        root.addView(uiFactory.b("Loading…"));
        // The root layout goes to a task queued on the shared executor, and onCreate returns
        // without waiting for it.
        SharingSettingsActivity.runInBackground(new BackgroundTask(this, 11, root));
    }
}
