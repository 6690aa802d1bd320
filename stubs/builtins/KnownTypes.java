package builtins;

import java.util.LinkedHashSet;

/** Stands for kotlin-reflect's set of built-in class ids (empty in this build). */
public final class KnownTypes {
    public static final LinkedHashSet IDS = new LinkedHashSet();

    private KnownTypes() {
    }
}
