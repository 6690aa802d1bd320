package ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.cydarel.paiesque.R;

/** Screens built in code: a toolbar with title and up arrow above the given content. */
public final class ScreenScaffold {
    private ScreenScaffold() {
    }

    public static void setUp(AppCompatActivity activity, View content, String title) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(activity);
        android.util.TypedValue size = new android.util.TypedValue();
        int height = activity.getTheme().resolveAttribute(R.attr.actionBarSize, size, true)
                ? android.util.TypedValue.complexToDimensionPixelSize(size.data, activity.getResources().getDisplayMetrics())
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        activity.setContentView(root);
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setTitle(title);
        }
        // The up arrow behaves like the back button.
        toolbar.setNavigationOnClickListener(v -> activity.getOnBackPressedDispatcher().onBackPressed());
    }
}
