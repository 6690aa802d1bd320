/*
 * Builds an Android vertical list whose page is a headline, a three-column table of label, value
 * and chevron rows, and a footer; showPage rebuilds the whole page and passes each row to
 * addExpandableRow. Rows that carry detail text get a detail row below them that can be shown or
 * hidden. The open state lives in expandedKeys, which survives a rebuild, so a second showPage
 * call reopens rows whose keys were open. setExpanded applies visibility, chevron angle and the
 * stored key together.
 */
package app.health2;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui.ThemeColors;

import java.util.HashSet;

import org.cydarel.paiesque.R;
import org.cydarel.paiesque.settings.TestButtonClickListener;

/**
 * A vertical list of table rows whose detail text can be shown or hidden by tapping the row.
 * The keys of expanded rows are kept in {@link #expandedKeys}.
 */
public final class ExpandableList extends LinearLayout {

    public final HashSet<String> expandedKeys = new HashSet<>();

    public ExpandableList(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
    }

    /** Adds a row with a chevron and, when it has detail text, a collapsible detail row under it. */
    public final void addExpandableRow(
            TableLayout table, TableRow rowView, DetailRow row, int contentColumn) {

        // The image view is added even when the row has no detail, and it stays blank, so every
        // row keeps a third column.
        ImageView indicator = new ImageView(getContext());
        TableRow.LayoutParams indicatorParam =
                new TableRow.LayoutParams(toPixels(20), toPixels(20));
        indicatorParam.gravity = Gravity.CENTER_VERTICAL;
        indicatorParam.leftMargin = toPixels(4);
        rowView.addView(indicator, indicatorParam);
        // The header row must be in the table before the detail row so that the detail appears
        // directly under it.
        table.addView(rowView);

        if (row.detail != null) {
            indicator.setImageResource(R.drawable.ic_chevron_right);
            TableRow detail = new TableRow(getContext());
            TextView detailText = newDetailView(13f, false);
            detailText.setText(row.detail);
            detailText.setPadding(0, 0, 0, toPixels(10));
            TableRow.LayoutParams detailPlacement = new TableRow.LayoutParams();
            detailPlacement.column = contentColumn;
            // The detail spans from contentColumn to the last of three columns; with contentColumn
            // 1 it covers the value and chevron columns and leaves the label column empty.
            detailPlacement.span = 3 - contentColumn;
            detail.addView(detailText, detailPlacement);
            table.addView(detail);
            // Restores the state recorded under this key, so a row that was open before showPage
            // rebuilt the table opens again.
            setExpanded(row.key, expandedKeys.contains(row.key), indicator, detail);

            // One listener instance is set on both the header row and the detail row, so a tap on
            // either reaches it.
            TestButtonClickListener toggle =
                    new TestButtonClickListener(this, row, detail, indicator, 1);
            rowView.setClickable(true);
            rowView.setFocusable(true);
            TypedValue ripple = new TypedValue();
            getContext()
                    .getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            // A zero resourceId means the theme attribute gave no drawable resource, so the
            // default background is kept.
            if (ripple.resourceId != 0) rowView.setBackgroundResource(ripple.resourceId);
            rowView.setOnClickListener(toggle);
            detail.setOnClickListener(toggle);
        }

        // Hairline divider under each row.
        View divider = new View(getContext());
        divider.setBackgroundColor(ThemeColors.resolveAttrColor(this, R.attr.colorOutlineVariant));
        // Half a dp rounded down, but never under one pixel: at density 1.0, toPixels(1) is 1 and
        // 1 / 2 is 0, which is raised to 1; at density 4.0 the height is 2.
        table.addView(
                divider,
                new TableLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, Math.max(1, toPixels(1) / 2)));
    }

    /**
     * Replaces the content with a summary page: the headline, one expandable row per entry (label,
     * value with its status, chevron) and the footer. Expanded rows stay expanded by key.
     */
    public final void showPage(SummaryPage page) {
        removeAllViews();
        TextView headline = newDetailView(16f, true);
        headline.setText(page.headline.value);
        headline.setPadding(0, toPixels(4), 0, toPixels(8));
        addView(headline);
        TableLayout table = new TableLayout(getContext());
        // Column 1 holds the values; stretching lets it take the spare width, and shrinking lets
        // long text wrap instead of pushing the chevron off screen.
        table.setColumnStretchable(1, true);
        table.setColumnShrinkable(1, true);
        for (DetailRow row : page.rows) {
            TableRow rowView = new TableRow(getContext());
            TextView label = newDetailView(14f, true);
            label.setText(row.label);
            label.setPadding(0, toPixels(8), toPixels(12), toPixels(8));
            rowView.addView(label);
            TextView value = newDetailView(14f, false);
            value.setText(row.secondary == null ? row.value : row.value + " \u00b7 " + row.secondary);
            value.setPadding(0, toPixels(8), 0, toPixels(8));
            rowView.addView(value);
            addExpandableRow(table, rowView, row, 1);
        }
        addView(table);
        TextView footer = newDetailView(12f, false);
        footer.setText(page.footer);
        footer.setPadding(0, toPixels(8), 0, toPixels(4));
        addView(footer);
    }

    public final int toPixels(int value) {
        // Converts dp to pixels with rounding: 20 at density 2.625 is 52.5, which rounds to 53.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Shows or hides a row's detail, turns its chevron, and records the state. */
    public final void setExpanded(String key, boolean expanded, ImageView indicator, TableRow detail) {
        detail.setVisibility(expanded ? View.VISIBLE : View.GONE);
        indicator.setRotation(expanded ? 90f : 0f);
        if (expanded) expandedKeys.add(key);
        else expandedKeys.remove(key);
    }

    public final TextView newDetailView(float sizeSp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setLineSpacing(0f, 1.1f);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }
}
