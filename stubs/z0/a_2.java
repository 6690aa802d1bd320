// coreA-stub
// Stand-in for a library type, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z0;

public class a_2 {
    public a_2(android.widget.EditText p0) {
    }

}
