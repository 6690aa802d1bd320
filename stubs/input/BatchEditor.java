// coreA-stub
// Stand-in for AndroidX emoji2 edit-text batch editing, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package input;

public interface BatchEditor {
    void beginBatchEdit();

    void endBatchEdit();

}
