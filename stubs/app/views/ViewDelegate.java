// r2core-stub
// Stand-in for androidx view delegate, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.views;

public class ViewDelegate {
}
