// coreA-stub
// Stand-in for kotlin-reflect type-attribute flexibility, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package attributes;

public enum Flexibility {
    INFLEXIBLE, FLEXIBLE_UPPER_BOUND, FLEXIBLE_LOWER_BOUND
}
