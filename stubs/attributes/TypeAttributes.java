// coreA-stub
// Stand-in for kotlin-reflect type attributes, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package attributes;

public interface TypeAttributes {
    boolean allowsFlexible = false;

    attributes.Flexibility flexibility = null;

    attributes.TypeAttributes withFlexibility(attributes.Flexibility p0);

}
