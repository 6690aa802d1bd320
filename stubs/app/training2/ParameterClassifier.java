package app.training2;

/** Stands for kotlin.reflect.KTypeParameter. */
public interface ParameterClassifier extends DayReadingSink {
    String getName();
}
