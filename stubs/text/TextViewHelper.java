// coreA-stub
// Stand-in for AppCompat's TextView helper, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package text;

public class TextViewHelper {
    public TextViewHelper(android.widget.TextView p0) {
    }

}
