package chart;

import java.util.List;

/**
 * One section of the chart legend and explanations: a bold title, its expandable items and an
 * optional caption that says which chart part the section describes.
 */
public final class LegendSection {
    public final CharSequence title;
    public final List<LegendItem> items;
    public final String caption;

    public LegendSection(CharSequence title, List<LegendItem> items, String caption) {
        this.title = title;
        this.items = items;
        this.caption = caption;
    }
}
