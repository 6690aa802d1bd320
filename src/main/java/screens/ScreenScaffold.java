package screens;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Screens built in code (group info, share target): a toolbar with the title and an up arrow
 * that closes the screen, above the given content, which takes the rest of the height.
 */
public final class ScreenScaffold {
    private ScreenScaffold() {
    }

    public static void setContent(final AppCompatActivity activity, final View content, final String title) {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        final MaterialToolbar toolbar = new MaterialToolbar(activity);
        toolbar.setTitle(title);
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        activity.setContentView(root);
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> activity.finish());
    }
}
