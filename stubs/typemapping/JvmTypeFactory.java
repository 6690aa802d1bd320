// kotlin-stub
// Stand-in for kotlin-reflect's JvmTypeFactoryImpl, merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package typemapping;

public final class JvmTypeFactory {
    public static final JvmTypeFactory INSTANCE = new JvmTypeFactory();

    private JvmTypeFactory() {
    }

    public static JvmType createFromString(String representation) {
        return new JvmType(representation);
    }

    public static JvmType createObjectType(String internalName) {
        return new JvmType("L" + internalName + ";");
    }

    public static String descriptorOf(JvmType type) {
        return type.descriptor;
    }
}
