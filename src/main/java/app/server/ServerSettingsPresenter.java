package app.server;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import app.concurrent.AppExecutors;
import app.dispatch2.DispatchRunnable;
import app.health.ServerConfig;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.settings.ConfirmSaveDialogListener;
import org.cydarel.paiesque.settings.DialogClickHandler;
import org.cydarel.paiesque.settings.TestButtonClickListener;

/**
 * The "Server(s)" part of the sharing settings. It owns a container inside the settings column;
 * refresh() reloads the server list in the background (DispatchRunnable 13), which rebuilds the
 * container on the UI thread (ActionRunnable) in single-server or several-servers mode. Editing
 * goes through showEditor: address and key fields, a Test button and Save.
 */
public final class ServerSettingsPresenter {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final AppCompatActivity activity;
    /** The app's view factory (androidx.emoji2.text.n_2). */
    public final Object textFactory;
    public final LinearLayout container;
    /** Set by "Use several servers…": the list is shown with switches even for one server. */
    public boolean multiMode;

    public ServerSettingsPresenter(AppCompatActivity activity, Object textFactory, LinearLayout parent) {
        this.activity = activity;
        this.textFactory = textFactory;
        this.container = new LinearLayout(activity);
        this.container.setOrientation(LinearLayout.VERTICAL);
        parent.addView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh();
    }

    /** Reloads the servers off the UI thread and redraws the container. */
    public void refresh() {
        submit(new DispatchRunnable(13, this));
    }

    public View addButton(String text, View.OnClickListener listener) {
        MaterialButton button = new MaterialButton(activity, null, R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Editor for a server: null adds a new one. isNew is handed to the save, which then follows a
     * newly added server up instead of only redrawing.
     */
    public void showEditor(ServerConfig server, boolean isNew) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        TextInputEditText addressField = addField(form, "Server address", InputType.TYPE_TEXT_VARIATION_URI);
        TextInputEditText keyField = addField(form, "API key", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (server != null) {
            addressField.setText(server.url);
            keyField.setText(server.key);
        }
        TextView result = new TextView(activity);
        MaterialButton test = (MaterialButton) addButton("Test", null);
        test.setOnClickListener(new TestButtonClickListener(this, addressField, keyField, result, 0));
        form.addView(test);
        form.addView(result);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(server == null ? "Add server" : "Server")
                .setView(form)
                .setPositiveButton("Save", new ConfirmSaveDialogListener(this, addressField, keyField, server, isNew))
                .setNegativeButton("Cancel", null);
        // A stored server also gets its menu: "Move up" and "Remove" (DialogClickHandler kind 0).
        if (server != null) {
            builder.setNeutralButton("More…", new DialogClickHandler(this, server, 0));
        }
        builder.show();
    }

    private TextInputEditText addField(LinearLayout form, String hint, int variation) {
        TextInputLayout layout = new TextInputLayout(activity, null);
        layout.setHint(hint);
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        }
        TextInputEditText field = new TextInputEditText(layout.getContext(), null);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        field.setSingleLine(true);
        layout.addView(field);
        form.addView(layout);
        return field;
    }

    /** Position of the server with the same address and key, or -1. */
    public static int indexOf(ArrayList servers, ServerConfig server) {
        if (server == null) {
            return -1;
        }
        for (int i = 0; i < servers.size(); i++) {
            ServerConfig s = (ServerConfig) servers.get(i);
            if (Objects.equals(s.url, server.url) && Objects.equals(s.key, server.key)) {
                return i;
            }
        }
        return -1;
    }

    /** Trimmed text of a field; empty when there is none. */
    public static String textOf(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /** Runs on the UI thread. */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /** Runs on the background executor (list reads and writes, network). */
    public static void submit(Runnable task) {
        AppExecutors.getInstance().executor.execute(task);
    }
}
