// coreA-stub
// Stand-in for the ConstraintLayout solver, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package solver;

public interface Row {
}
