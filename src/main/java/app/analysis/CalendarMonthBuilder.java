/*
 * Builds a month calendar in code: a weekday header row followed by week rows of day cells, with
 * weeks starting on Monday. Days after today are dimmed and not clickable. Days found in
 * markedDates get a small dot. The day equal to the date passed to buildMonth gets the
 * primary-colour background. Clickable days send this builder and their date to an
 * ActionClickListener. The month field is mutable, so the same builder can rebuild another month.
 */
package app.analysis;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chart.ActionClickListener;
import androidx.core.content.ContextCompat;
import com.google.android.material.color.MaterialColors;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.cydarel.paiesque.R;

public final class CalendarMonthBuilder {
    /**
     * The pattern gives the full month name and a four-digit year, using the default locale
     * captured when the class loads.
     */
    public static final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault());
    public final Context context;
    /**
     * Holds LocalDate values checked with contains. Null means no day gets a dot.
     */
    public final Set markedDates;
    public final IndexedOwner listener;
    public YearMonth month;

    public CalendarMonthBuilder(Context context, HashSet hashSet, IndexedOwner iIndexedOwner, YearMonth yearMonth) {
        this.context = context;
        this.markedDates = hashSet;
        this.listener = iIndexedOwner;
        // A null month falls back to the current month.
        this.month = yearMonth == null ? YearMonth.now() : yearMonth;
    }

    /**
     * Picks the month of the given date if there is one. Otherwise it picks the month of the
     * latest marked date, and otherwise the current month. Collections.max works here because
     * LocalDate is comparable.
     */
    public static YearMonth initialMonth(LocalDate localDate, HashSet hashSet) {
        if (localDate != null) {
            return YearMonth.from(localDate);
        }
        if (hashSet == null || hashSet.isEmpty()) {
            return YearMonth.now();
        }
        return YearMonth.from((TemporalAccessor) Collections.max(hashSet));
    }

    /**
     * Rounds dp times screen density. For example, at density 2.75, 44 dp becomes 121 px.
     */
    public final int dpToPx(int i) {
        return Math.round(i * this.context.getResources().getDisplayMetrics().density);
    }

    public final LinearLayout buildMonth(LocalDate localDate) {
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        int color = MaterialColors.getColor(context, R.attr.colorOnSurface, -7829368);
        int color2 = MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, -7829368);
        int color3 = MaterialColors.getColor(context, R.attr.colorOnPrimary, -1);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(0);
        // The labels are fixed English text. Weight 1 with zero width gives all seven columns the
        // same width, and the day rows use the same layout so they line up.
        for (String str : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            TextView textView = new TextView(context);
            textView.setText(str);
            textView.setGravity(17);
            textView.setTextSize(12.0f);
            textView.setTextColor(color2);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            linearLayout2.addView(textView);
        }
        linearLayout.addView(linearLayout2);
        // Number of empty cells before the first day (weeks start on Monday).
        int iM = this.month.atDay(1).getDayOfWeek().getValue() - 1;
        // i is both the index of the last day cell and the total count of filled cells. For
        // example, a 31-day month starting on Wednesday gives two blanks, so i is 33. ceil(33/7)
        // gives 5 rows, which is 35 cells, and the last two are blanks.
        int i = this.month.lengthOfMonth() + iM;
        int iCeil = (int) Math.ceil(i / 7.0d);
        LocalDate localDateNow = LocalDate.now();
        // A 1-based running cell counter shared across all rows. Cells at or below the number of
        // blanks, or beyond i, are empty spacers.
        int i5 = 0;
        for (int i6 = 0; i6 < iCeil; i6++) {
            LinearLayout linearLayout3 = new LinearLayout(context);
            linearLayout3.setOrientation(0);
            linearLayout3.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            for (int i7 = 0; i7 < 7; i7++) {
                i5++;
                if (i5 <= iM || i5 > i) {
                    View view = new View(context);
                    // Spacers are 44 dp tall so empty cells take room in the row like day cells
                    // do.
                    view.setLayoutParams(new LinearLayout.LayoutParams(0, dpToPx(44), 1.0f));
                    linearLayout3.addView(view);
                } else {
                    int i8 = i5 - iM;
                    LocalDate localDateAtDay = this.month.atDay(i8);
                    // Compared against a single "today" taken before the loop, so every cell uses
                    // the same reference day.
                    boolean z = localDateAtDay.isAfter(localDateNow);
                    LinearLayout linearLayout4 = new LinearLayout(context);
                    linearLayout4.setOrientation(1);
                    linearLayout4.setGravity(17);
                    boolean z6 = !z;
                    linearLayout4.setClickable(z6);
                    linearLayout4.setFocusable(z6);
                    linearLayout4.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    TextView textView2 = new TextView(context);
                    textView2.setText(String.valueOf(i8));
                    textView2.setGravity(17);
                    textView2.setTextSize(16.0f);
                    if (z) {
                        // Alpha 102 out of 255 (about 40%) dims future day numbers while keeping
                        // the surface colour.
                        textView2.setTextColor(Color.argb(102, Color.red(color), Color.green(color), Color.blue(color)));
                    } else {
                        textView2.setTextColor(color);
                    }
                    linearLayout4.addView(textView2);
                    Set set = this.markedDates;
                    // An unmarked day gets a blank 8 dp view in place of the dot, so marked and
                    // unmarked cells keep the same height.
                    if (set == null || !set.contains(localDateAtDay)) {
                        View view2 = new View(context);
                        view2.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8)));
                        linearLayout4.addView(view2);
                    } else {
                        View view3 = new View(context);
                        view3.setBackgroundResource(R.drawable.date_dot);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8));
                        layoutParams.gravity = 17;
                        view3.setLayoutParams(layoutParams);
                        if (z) {
                            view3.setAlpha(0.4f);
                        }
                        linearLayout4.addView(view3);
                    }
                    // A null localDate never equals a day, so nothing is highlighted. The
                    // highlight overrides the dimmed text colour with the on-primary colour.
                    if (localDateAtDay.equals(localDate)) {
                        linearLayout4.setBackgroundColor(ContextCompat.getColor(context, R.color.primaryColor));
                        textView2.setTextColor(color3);
                    } else if (!z) {
                        TypedValue typedValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                        linearLayout4.setBackgroundResource(typedValue.resourceId);
                    }
                    // Only today and past days get a click listener, which matches the clickable
                    // flag set earlier.
                    if (!z) {
                        linearLayout4.setOnClickListener(new ActionClickListener(this, 3, localDateAtDay));
                    }
                    linearLayout3.addView(linearLayout4);
                }
            }
            linearLayout.addView(linearLayout3);
        }
        return linearLayout;
    }
}
