package Z0;

import com.google.android.material.slider.LabelFormatter;

/** Stands for com.google.android.material.slider.LabelFormatter: a is getFormattedValue. */
public interface e_2 extends LabelFormatter {
    String a(float value);

    @Override
    default String getFormattedValue(float value) {
        return a(value);
    }
}
