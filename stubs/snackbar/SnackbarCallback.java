// Stand-in for Material's SnackbarManager.Callback, merged into the app by the shrinker: what the
// queue calls to show a bar and to dismiss it with a dismiss event.
package snackbar;

public interface SnackbarCallback {
    void show();

    void dismiss(int event);
}
