/*
 * One flat string, unlike ClassId's separate package and class names.
 */
package names;

/** Stands for kotlin-reflect's ClassId. */
public final class ClassKey {
    public final String name;

    public ClassKey(String name) {
        this.name = name;
    }

    public String key() {
        return name;
    }

    public QualifiedName qualifiedName() {
        return new QualifiedName(name);
    }
}
