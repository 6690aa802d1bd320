/*
 * Turns raw drags of the end-date slider into speed-dependent jumps, from one day when slow to
 * multiples of about 1% of the window when fast. Speed comes from a three-slot ring buffer on the
 * dialog, which DialogRef invalidates at each touch start and stop. Each accepted move sets the
 * slider, writes the dialog's end date and possibly a shorter duration, and refreshes the labels.
 * Calls with fromUser false, its own setValue calls included, return at once.
 */
package app.daterange;

import Z0.g;

import android.app.Dialog;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class HistorySliderListener implements g {
    public final DateRangeDialog dialog;
    /**
     * Last accepted position; deltas are measured from it, and a rejected move is pushed back to
     * it.
     */
    public float lastValue;

    public HistorySliderListener(DateRangeDialog dialog, Slider initialSlider) {
        this.dialog = dialog;
        this.lastValue = initialSlider.getValue();
    }

    @Override
    public final void a(Z0.d_2 baseSlider, float value, boolean fromUser) {
        b((Slider) baseSlider, value, fromUser);
    }

    @Override
    public final void b(Slider slider, float value, boolean fromUser) {
        if (!fromUser) return;

        long now = System.currentTimeMillis();

        // Initialize history if first touch
        if (!dialog.historyStarted) {
            dialog.historyStarted = true;
            for (int i = 0; i < 3; i++) {
                dialog.valueHistory[i] = 0f;
                dialog.timeHistory[i] = 0;
            }
            dialog.historyIndex = 0;

            dialog.valueHistory[dialog.historyIndex] = value;
            dialog.timeHistory[dialog.historyIndex] = now;
            dialog.historyIndex = (dialog.historyIndex + 1) % 3;
            lastValue = value;
            return;
        }

        // Save current state to history
        dialog.valueHistory[dialog.historyIndex] = value;
        dialog.timeHistory[dialog.historyIndex] = now;
        dialog.historyIndex = (dialog.historyIndex + 1) % 3;

        // Calculate average speed from multiple movements
        float avgSpeed = 0f;
        int validSamples = 0;

        // Pairs the newest sample with the one before it, then that one with the oldest; for
        // example, historyIndex 2 gives slots (1,0) and then (0,2).
        for (int i = 0; i < 2; i++) {
            int currentIdx = (dialog.historyIndex - 1 - i + 3) % 3;
            int previousIdx = (currentIdx + 2) % 3;

            // Zero timestamps mark slots emptied at seeding, so the second move of a drag yields
            // only one pair.
            if (dialog.timeHistory[currentIdx] > 0 && dialog.timeHistory[previousIdx] > 0) {
                long timeDiff = dialog.timeHistory[currentIdx] - dialog.timeHistory[previousIdx];
                // Pairs 100 ms or more apart are dropped, so after a pause the speed is 0 and the
                // step is 1.
                if (timeDiff > 0 && timeDiff < 100) {
                    float valueDiff = Math.abs(dialog.valueHistory[currentIdx] - dialog.valueHistory[previousIdx]);
                    // Days per second: 10 days in 20 ms gives 500.
                    float sampleSpeed = (valueDiff / timeDiff) * 1000f;
                    avgSpeed += sampleSpeed;
                    validSamples++;
                }
            }
        }

        if (validSamples > 0) avgSpeed /= validSamples;

        // Adaptive step calculation
        float baseStep = Math.max(1, Math.round(dialog.totalDays * 0.01f));
        float step;
        if (avgSpeed > 800) step = Math.max(1, baseStep * 5);
        else if (avgSpeed > 400) step = Math.max(1, baseStep * 2);
        else if (avgSpeed > 150) step = baseStep;
        else if (avgSpeed > 50) step = Math.max(1, Math.round(baseStep * 0.2f));
        else step = 1;

        float delta = value - lastValue;
        // Short moves are dropped and longer ones rounded to whole steps: step 4, lastValue 10 and
        // value 17 give delta 7, movement 8 and newValue 18.
        float movement = Math.abs(delta) < step ? 0 : Math.round(delta / step) * step;
        float newValue = lastValue + movement;
        newValue = Math.max(0, Math.min(dialog.totalDays, newValue));

        if (Math.abs(newValue - lastValue) > 0.01f) {
            lastValue = newValue;
            slider.setValue(newValue);

            // Slider at the start: end at minDate with a one-day range
            if (Math.abs(newValue) < 0.1) {
                dialog.currentEndDate = DateRangeDialog.toDateKey(DateRangeDialog.toLocalDate(dialog.minDate));
                if (dialog.currentDuration != 1) {
                    dialog.currentDuration = 1;
                    Dialog d = dialog.getDialog();
                    if (d != null) {
                        // Fixed ids are looked up on the dialog; a lookup is skipped when there is
                        // no dialog or no such view.
                        Slider durationSlider = d.findViewById(2131296813);
                        if (durationSlider != null) durationSlider.setValue((float) Math.log(dialog.currentDuration));
                        TextView daysLabel = d.findViewById(2131296921);
                        if (daysLabel != null) DateRangeDialog.updateDaysText(daysLabel, dialog.currentDuration);
                    }
                }
            } else if (newValue < dialog.totalDays - 0.5f) {
                // Near the maximum, currentEndDate becomes 0 (TODAY).
                dialog.currentEndDate = DateRangeDialog.toDateKey(DateRangeDialog.toLocalDate(dialog.minDate).plusDays((long) newValue));
            } else {
                dialog.currentEndDate = 0;
            }

            // Shorten the range so that it does not start before minDate
            if (dialog.currentEndDate != 0 && Math.abs(newValue) >= 0.1 && newValue < dialog.totalDays - 0.5f
                    && DateRangeDialog.toLocalDate(dialog.currentEndDate).minusDays(dialog.currentDuration - 1)
                            .isBefore(DateRangeDialog.toLocalDate(dialog.minDate))) {
                int newDuration = DateRangeDialog.daysBetween(DateRangeDialog.toLocalDate(dialog.minDate),
                        DateRangeDialog.toLocalDate(dialog.currentEndDate)) + 1;
                if (newDuration != dialog.currentDuration) {
                    dialog.currentDuration = newDuration;
                    Dialog d = dialog.getDialog();
                    if (d != null) {
                        Slider durationSlider = d.findViewById(2131296813);
                        if (durationSlider != null) durationSlider.setValue((float) Math.log(dialog.currentDuration));
                        TextView daysLabel = d.findViewById(2131296921);
                        if (daysLabel != null) DateRangeDialog.updateDaysText(daysLabel, dialog.currentDuration);
                    }
                }
            }

            // Refreshed on every accepted move, once the end date and duration are final.
            Dialog d = dialog.getDialog();
            if (d != null) {
                TextView rangeText = d.findViewById(2131296919);
                TextView endDateText = d.findViewById(2131296942);

                if (rangeText != null) DateRangeDialog.updateRangeText(rangeText, dialog.currentEndDate, dialog.currentDuration);
                if (endDateText != null) DateRangeDialog.updateEndDateText(endDateText, dialog.currentEndDate);
            }
        } else if (Math.abs(value - lastValue) > 0.01f) {
            slider.setValue(lastValue);
        }
    }
}
