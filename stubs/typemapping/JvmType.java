// kotlin-stub
// Stand-in for kotlin-reflect's JvmType (a JVM type by its descriptor), merged into app/core/AppUtils.kt by the shrinker.
// Only the members AppUtils.kt calls; nothing in the app runs this path.
package typemapping;

public class JvmType {
    public static final JvmType BOOLEAN = new JvmType("Z");
    public static final JvmType CHAR = new JvmType("C");
    public static final JvmType BYTE = new JvmType("B");
    public static final JvmType SHORT = new JvmType("S");
    public static final JvmType INT = new JvmType("I");
    public static final JvmType FLOAT = new JvmType("F");
    public static final JvmType LONG = new JvmType("J");
    public static final JvmType DOUBLE = new JvmType("D");

    public final String descriptor;

    public JvmType(String descriptor) {
        this.descriptor = descriptor;
    }
}
