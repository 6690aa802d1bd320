package formatters;

import com.google.android.material.slider.LabelFormatter;

/**
 * Shrinker-merged slider label; the kind says which slider it labels. Kind 3: the date range
 * dialog's duration slider when only one day of data exists (always "1 day"). Kind 4: its
 * logarithmic duration slider, the value being the log of the day count.
 */
public final class SliderLabelFormatter implements LabelFormatter {
    public final int kind;

    public SliderLabelFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public String getFormattedValue(float value) {
        switch (kind) {
            case 3:
                return "1 day";
            case 4: {
                long days = Math.max(1, Math.round(Math.exp(value)));
                return days == 1 ? "1 day" : days + " days";
            }
            default:
                return String.valueOf(value);
        }
    }
}
