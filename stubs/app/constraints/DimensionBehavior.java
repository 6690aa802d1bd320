// r2core-stub
// Stand-in for androidx.constraintlayout.core ConstraintWidget.DimensionBehaviour, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.constraints;

public enum DimensionBehavior {
    FIXED, WRAP_CONTENT, MATCH_CONSTRAINT, MATCH_PARENT
}
