package chart;

import android.text.SpannableString;

import java.util.ArrayList;

/**
 * Represents a header with a list of entries and a footer.
 */
public final class LabelGroup {
    public final SpannableString headerText;
    public final ArrayList<SpannableString> entries;
    public final String footer;

    public LabelGroup(SpannableString headerText, ArrayList<SpannableString> entries, String footer) {
        this.headerText = headerText;
        // The list is stored as passed, not copied, so later changes by the caller show here.
        this.entries = entries;
        this.footer = footer;
    }
}
