/*
 * Turns raw touch events into chart navigation: a one-finger horizontal drag slides
 * ChartController's visible date window day by day, and a two-finger pinch changes how many days
 * are shown once the pinch ends. Gesture state lives in ChartView fields and is reset on each
 * ACTION_DOWN. The window lives in chartModel's visibleStart, visibleEnd and visibleDays, and each
 * change is followed by updateChartView. Every event is also passed to the view's gesture detector
 * and reported as consumed.
 */
package app.chart2;

import android.view.MotionEvent;
import android.view.View;

import app.log.AppLogger;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Handles touch interactions: a horizontal swipe shifts the visible window,
 * a two-finger pinch zooms the chart view in/out.
 */
public final class ChartTouchListener implements View.OnTouchListener {
    public final ChartView chartView;
    public final ChartController chartModel;

    public ChartTouchListener(ChartView chartView, ChartController chartModel) {
        this.chartView = chartView;
        this.chartModel = chartModel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();

        switch (action) {
            // A new gesture starts: remember where the finger landed, seed groupGap with that X as
            // the previous position for drag deltas, clear the direction decision and reset the
            // fractional-day remainder kept in dotRadius.
            case MotionEvent.ACTION_DOWN:
                chartView.downX = event.getX();
                chartView.downY = event.getY();
                chartView.groupGap = chartView.downX;
                chartView.zoomEnabled = false;
                chartView.pinching = false;
                chartView.dotRadius = 0;
                // The parent may intercept until the gesture is known to be a horizontal drag.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE:
                // While two fingers pinch, the parent must not take the gesture; the finger
                // spacing itself is tracked after the switch.
                if (chartView.scrolling) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    // The direction is decided once per gesture: when either axis passes the
                    // dragIndex threshold, zoomEnabled becomes true so the test is not repeated,
                    // and only a mostly horizontal move sets pinching and claims the events,
                    // leaving a vertical one to the parent.
                    if (!chartView.zoomEnabled) {
                        float dx = Math.abs(event.getX() - chartView.downX);
                        float dy = Math.abs(event.getY() - chartView.downY);
                        if (dx > chartView.dragIndex || dy > chartView.dragIndex) {
                            if (dx > dy) {
                                chartView.pinching = true;
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            chartView.zoomEnabled = true;
                        }
                    }
                    if (chartView.pinching) {
                        float currentX = event.getX();
                        // Moving the finger left gives a positive delta, which moves the window to
                        // later dates.
                        float delta = chartView.groupGap - currentX;
                        chartView.groupGap = currentX;
                        int visibleDays = chartModel.visibleDays;
                        if (visibleDays > 0) {
                            // Example: 30 visible days on a 600 px wide view give 0.05 days per
                            // pixel, so a 30 px drag adds 1.5 days.
                            float daysPerPixel = (float) visibleDays / chartView.getWidth();
                            // Fractional day shifts accumulate until at least one whole day is reached
                            chartView.dotRadius = delta * daysPerPixel + chartView.dotRadius;
                            float shiftFloat = chartView.dotRadius;
                            // Only the whole part is applied and the rest stays in dotRadius: 1.5
                            // shifts one day and keeps 0.5, while -1.5 shifts back one day and
                            // keeps -0.5.
                            int wholeShift = (int) Math.floor(Math.abs(shiftFloat));
                            if (wholeShift > 0) {
                                int signedShift = wholeShift * (shiftFloat > 0 ? 1 : -1);
                                chartView.dotRadius = shiftFloat - signedShift;
                                ArrayList<LocalDate> allDates = chartModel.allDates;
                                if (allDates != null && !allDates.isEmpty()
                                        && chartModel.visibleStart != null
                                        && chartModel.visibleEnd != null) {
                                    LocalDate shiftedStart = chartModel.visibleStart.plusDays(signedShift);
                                    LocalDate shiftedEnd = chartModel.visibleEnd.plusDays(signedShift);
                                    LocalDate minDate = allDates.get(0);
                                    LocalDate maxDate = allDates.get(allDates.size() - 1);
                                    // Each clamp to the first or last known date moves start and
                                    // end by the same amount, so the window keeps its length.
                                    if (shiftedStart.isBefore(minDate)) {
                                        long adjust = minDate.toEpochDay() - shiftedStart.toEpochDay();
                                        shiftedStart = minDate;
                                        shiftedEnd = shiftedEnd.plusDays(adjust);
                                    }
                                    if (shiftedEnd.isAfter(maxDate)) {
                                        long adjust = shiftedEnd.toEpochDay() - maxDate.toEpochDay();
                                        shiftedEnd = maxDate;
                                        shiftedStart = shiftedStart.minusDays(adjust);
                                    }
                                    chartModel.visibleStart = shiftedStart;
                                    chartModel.visibleEnd = shiftedEnd;
                                    // Inclusive count: a start and end 29 epoch days apart give 30
                                    // visible days.
                                    int updatedVisibleDays = (int) (chartModel.visibleEnd.toEpochDay() - chartModel.visibleStart.toEpochDay()) + 1;
                                    chartModel.visibleDays = updatedVisibleDays;
                                    Locale locale = Locale.US;
                                    String shiftMessage = "shiftVisibleWindow: shift=" + signedShift
                                            + ", newStart=" + chartModel.visibleStart
                                            + ", newEnd=" + chartModel.visibleEnd
                                            + ", targetDays=" + updatedVisibleDays;
                                    AppLogger.debug("ChartDebug", shiftMessage);
                                    chartModel.updateChartView(false, false);
                                }
                            }
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to pinch mode: any drag is dropped, activePointer
                // records visibleDays at pinch start, and the starting finger spacing goes into
                // both lastTouchX and lastTouchY.
                if (event.getPointerCount() == 2) {
                    chartView.scrolling = true;
                    chartView.pinching = false;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    chartView.activePointer = chartModel.visibleDays;
                    chartView.lastTouchY = chartView.lastTouchX = ChartView.spacing(event);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger, or a cancel, ends the pinch, not only lifting the last finger.
            case MotionEvent.ACTION_POINTER_UP:
                if (chartView.scrolling) {
                    chartView.scrolling = false;
                    // Ratio of the current to the starting finger spacing; the day count is
                    // divided by it, so spreading the fingers from 100 px to 200 px turns 30 days
                    // into 15.
                    float spacingDelta = chartView.lastTouchY / chartView.lastTouchX;
                    int targetDays = Math.round(chartView.activePointer / spacingDelta);
                    int maxDays = chartModel.allDates != null ? chartModel.allDates.size() : 0;
                    // Clamped to at least 7 days and at most the number of loaded dates; the lower
                    // bound is applied last, so 7 wins when fewer dates are loaded.
                    targetDays = Math.max(7, Math.min(maxDays, targetDays));
                    if (targetDays != chartView.activePointer) {
                        ArrayList<LocalDate> allDates = chartModel.allDates;
                        if (allDates != null && !allDates.isEmpty()) {
                            // This clamp counts calendar days from the first to the last date,
                            // which exceeds the date count when days are missing.
                            int dataRangeDays = (int) ChronoUnit.DAYS.between(
                                    allDates.get(0), allDates.get(allDates.size() - 1)) + 1;
                            targetDays = Math.max(7, Math.min(dataRangeDays, targetDays));
                            LocalDate visStart = chartModel.visibleStart;
                            LocalDate visEnd = chartModel.visibleEnd;
                            LocalDate centre;
                            if (visStart != null && visEnd != null) {
                                // The new window centres on the midpoint of the old one, or on the
                                // last date when no window is set; targetDays 15 puts the start 7
                                // days before the centre and the end 7 days after.
                                long centerInt = (visStart.toEpochDay() + visEnd.toEpochDay()) / 2;
                                centre = LocalDate.ofEpochDay(centerInt);
                            } else {
                                centre = allDates.get(allDates.size() - 1);
                            }
                            LocalDate newStart = centre.minusDays((targetDays - 1) / 2);
                            LocalDate newEnd = newStart.plusDays(targetDays - 1);
                            // At either edge the window is pinned to the data and extended the
                            // other way, then trimmed if it still overruns, so it can hold fewer
                            // days than the visibleDays stored below.
                            if (newStart.isBefore(allDates.get(0))) {
                                newStart = allDates.get(0);
                                newEnd = newStart.plusDays(targetDays - 1);
                                if (newEnd.isAfter(allDates.get(allDates.size() - 1))) {
                                    newEnd = allDates.get(allDates.size() - 1);
                                }
                            } else if (newEnd.isAfter(allDates.get(allDates.size() - 1))) {
                                newEnd = allDates.get(allDates.size() - 1);
                                newStart = newEnd.minusDays(targetDays - 1);
                                if (newStart.isBefore(allDates.get(0))) {
                                    newStart = allDates.get(0);
                                }
                            }
                            chartModel.visibleStart = newStart;
                            chartModel.visibleEnd = newEnd;
                            chartModel.visibleDays = targetDays;
                            // Stores the new day count in prefs under visible_days.
                            chartModel.prefs.edit().putInt("visible_days", chartModel.visibleDays).apply();
                            Locale locale = Locale.US;
                            String hintMessage = "onZoomChanged: targetDays=" + targetDays + ", centre=" + centre + ", newStart=" + chartModel.visibleStart + ", newEnd=" + chartModel.visibleEnd;
                            AppLogger.debug("ChartDebug", hintMessage);
                            chartModel.updateChartView(false, true);
                        }
                    } else {
                        // The zoom level is unchanged, so the view's scaleX and offsetX are reset
                        // and the chart is redrawn.
                        chartView.scaleX = 1f;
                        chartView.offsetX = 0f;
                        chartView.invalidate();
                    }
                }
                chartView.pinching = false;
                chartView.zoomEnabled = false;
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Track the pinch spacing of the gesture in progress
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            // This block runs after the switch, so on a second finger down its activePointer,
            // taken from chartView.theme.visibleDays, replaces the value set above.
            chartView.scrolling = true;
            chartView.activePointer = chartView.theme.visibleDays;
            chartView.lastTouchY = chartView.lastTouchX = ChartView.spacing(event);
        } else if (action == MotionEvent.ACTION_MOVE && chartView.scrolling && event.getPointerCount() == 2) {
            // During a two-finger move only lastTouchY follows the current spacing; lastTouchX
            // keeps the starting spacing for the ratio taken at release.
            float newY = ChartView.spacing(event);
            chartView.lastTouchY = newY;
        }

        // Every event also reaches the gesture detector, and returning true keeps the rest of the
        // gesture coming to this listener.
        chartView.gestureDetector.onTouchEvent(event);
        return true;
    }

}
