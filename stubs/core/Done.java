package core;

/** Stands for kotlin.Unit. */
public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
