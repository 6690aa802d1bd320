package app;

/**
 * Stands for the shrunk library class whose static name the merged DatabaseInitializer(AppContext)
 * constructor reads. Nothing in the app builds that constructor.
 */
public final class AppContext {
    public static String name;
}
