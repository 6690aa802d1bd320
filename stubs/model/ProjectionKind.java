// kotlin-stub
// Stand-in for kotlin-reflect's the metadata ProjectionKind, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package model;

public enum ProjectionKind {
    INV, IN, OUT
}
