// coreA-stub
// Stand-in for a library label entry, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.labels;

public interface LabeledEntry {
    int id = 0;

    java.lang.String label = null;

}
