// coreA-stub
// Stand-in for AppCompat's ContextThemeWrapper (androidx.appcompat.view.ContextThemeWrapper), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package i;

public class c_2 extends android.view.ContextThemeWrapper {
    public int a;

    public c_2(android.content.Context base, int themeResId) {
        super(base, themeResId);
        this.a = themeResId;
    }
}
