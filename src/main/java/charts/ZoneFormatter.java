package charts;

import java.util.Locale;

/** The lactate models the app draws: "piecewise" (the app model), "exponential" and "spline". */
public final class ZoneFormatter {
    private ZoneFormatter() {
    }

    /** Trims and lower-cases; null or an unknown name gives "piecewise". */
    public static String normalizeModel(String model) {
        if (model == null) {
            return "piecewise";
        }
        String name = model.trim().toLowerCase(Locale.ROOT);
        if (name.equals("exponential") || name.equals("spline")) {
            return name;
        }
        return "piecewise";
    }
}
