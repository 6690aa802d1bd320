package annotated;

import names.ClassKey;

/** Stands for kotlin-reflect's ReflectClassUtil.classId. */
public final class ClassIds {
    private ClassIds() {
    }

    public static ClassKey forClass(Class cls) {
        // Every '$' becomes '.' in one flat name, with no package and class split as
        // kotlin-reflect's ClassId keeps.
        return new ClassKey(cls.getName().replace('$', '.'));
    }
}
