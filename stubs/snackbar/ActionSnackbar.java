// Stand-in for Material's Snackbar, merged into the app by the shrinker: a bottom bar with one
// SnackbarContentLayout (message and action button). It is drawn, animated and swiped by
// Material's BaseTransientBottomBar; the app's SnackbarQueue decides when it shows, how long it
// stays and when the next one follows.
package snackbar;

import android.content.Context;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.google.android.material.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class ActionSnackbar extends BaseTransientBottomBar<ActionSnackbar> {
    /** Theme attributes of the content: action button style, then message text style. */
    public static final int[] STYLE_ATTRS = {R.attr.snackbarButtonStyle, R.attr.snackbarTextViewStyle};

    /** The bar; its first child is the SnackbarContentLayout. */
    public final ViewGroup snackbarView;
    /** A BaseTransientBottomBar LENGTH_* constant or milliseconds; what the queue times. */
    public int duration;
    public boolean hasAction;
    public AnchorListener anchorListener;
    public final AccessibilityManager accessibilityManager;
    /** What SnackbarQueue shows and dismisses this bar through. */
    public final SnackbarCallback managerCallback;

    public ActionSnackbar(Context context, ViewGroup parent, SnackbarContentLayout content,
                          SnackbarContentLayout contentViewCallback) {
        super(context, parent, content, contentViewCallback);
        this.snackbarView = (ViewGroup) getView();
        this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.duration = LENGTH_LONG;
        // SnackbarQueue times the bar, so Material keeps it until it is dismissed.
        setDuration(LENGTH_INDEFINITE);
        this.managerCallback = new SnackbarCallback() {
            @Override
            public void show() {
                ActionSnackbar.this.show();
            }

            @Override
            public void dismiss(int event) {
                dismissWith(event);
            }
        };
        addCallback(new BaseCallback<ActionSnackbar>() {
            @Override
            public void onShown(ActionSnackbar bar) {
                SnackbarQueue.getInstance().onShown(managerCallback);
            }

            @Override
            public void onDismissed(ActionSnackbar bar, int event) {
                SnackbarQueue.getInstance().onDismissed(managerCallback);
            }
        });
    }

    /** Hides the bar; event is a BaseCallback DISMISS_EVENT_* constant. */
    public void dismissWith(int event) {
        dispatchDismiss(event);
    }
}
