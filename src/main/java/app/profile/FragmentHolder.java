package app.profile;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cydarel.paiesque.R;

/**
 * Lactate-model picker of the method settings screens. It adds a title and one radio button per
 * model ("piecewise", "exponential", "spline") to the screen's lactate_model_container and tells
 * its listeners when the user picks another model.
 */
public final class FragmentHolder {
    public static final String[] MODELS = {"piecewise", "exponential", "spline"};
    public static final String[] LABELS = {"Piecewise (app model)", "Continuous exponential", "Spline"};

    public final RadioGroup group;
    public final List<Runnable> listeners = new ArrayList<>();
    private boolean updating;

    public FragmentHolder(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.lactate_model_container);
        TextView title = new TextView(activity);
        title.setText("Lactate curve model");
        container.addView(title);
        group = new RadioGroup(activity);
        for (int i = 0; i < MODELS.length; i++) {
            RadioButton button = new RadioButton(activity);
            button.setId(VIEW_ID_BASE + i);
            button.setText(LABELS[i]);
            group.addView(button);
        }
        group.check(VIEW_ID_BASE);
        container.addView(group);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            if (!updating) {
                for (Runnable listener : listeners) {
                    listener.run();
                }
            }
        });
    }

    private static final int VIEW_ID_BASE = 0x5e7f00;

    /** The selected model name. */
    public String getProfile() {
        int index = group.getCheckedRadioButtonId() - VIEW_ID_BASE;
        return index >= 0 && index < MODELS.length ? MODELS[index] : MODELS[0];
    }

    /** Selects a model without notifying the listeners; unknown names select "piecewise". */
    public void setLactateModel(String model) {
        int index = 0;
        for (int i = 0; i < MODELS.length; i++) {
            if (MODELS[i].equals(model)) {
                index = i;
            }
        }
        updating = true;
        group.check(VIEW_ID_BASE + index);
        updating = false;
    }

    /** Runs on the UI thread after each user choice. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }
}
