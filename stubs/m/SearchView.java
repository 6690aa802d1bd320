// r3ui-stub
// Stand-in for androidx.appcompat.widget.SearchView's suggestion-list listener, merged by the
// shrinker into app.log.LogSelectionListener (kind 2). Only the member that code calls; nothing
// in the app builds that kind.
package m;

public class SearchView {
    /** The suggestion last selected in the drop-down. */
    public int selectedSuggestion = -1;

    /** onItemSelected(position): remembers the selected suggestion. */
    public boolean n(int position) {
        this.selectedSuggestion = position;
        return true;
    }
}
