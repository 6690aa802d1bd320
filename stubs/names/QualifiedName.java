/*
 * Wraps one name string; equality and hash follow it alone.
 */
package names;

/** Stands for kotlin-reflect's FqName. */
public final class QualifiedName {
    public final String name;

    public QualifiedName(String name) {
        this.name = name;
    }

    // Members app/core/AppUtils.kt calls under FqName (kotlin-stub).
    public boolean isRoot() {
        return name.isEmpty();
    }

    public String asString() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QualifiedName && ((QualifiedName) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
