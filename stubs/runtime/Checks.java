// coreA-stub
// Stand-in for Kotlin runtime checks, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package runtime;

public interface Checks {
    static void checkParameter(reflection.DeclarationContainer p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(binaryclass.PackageFragment p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(names.Key p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(descriptors.ClassDescriptor p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(annotations.Annotations p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(descriptors.Visibility p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(types.ResolvedType p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(builtins.ClassMapper p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkExpression(java.lang.Iterable p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

    static void checkParameter(descriptorimpl.PropertyDescriptorImpl p0, java.lang.String p1) {
        throw new UnsupportedOperationException();
    }

}
