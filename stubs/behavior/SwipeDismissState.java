// coreA-stub
// Stand-in for Material's SwipeDismissBehavior as its accessibility action reads it (the swipe
// direction field is package-private in the library). Nothing in the app runs this path.
package behavior;

public class SwipeDismissState {
    public int d;

    public boolean canSwipeDismissView(android.view.View view) {
        throw new UnsupportedOperationException();
    }
}
