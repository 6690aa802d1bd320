package app.health2;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * Opens or closes the summary panel with its toggle button: shows or hides the container, keeps
 * the state under "summary_open" and refreshes the panel when it opens.
 */
public final class SummaryToggleListener implements MaterialButton.OnCheckedChangeListener {

    public final SummaryPanel panel;

    public SummaryToggleListener(SummaryPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onCheckedChanged(MaterialButton button, boolean isChecked) {
        SummaryPanel panel = this.panel;
        panel.open = isChecked;
        panel.container.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        panel.prefs.edit().putBoolean("summary_open", isChecked).apply();
        panel.refresh();
    }
}
