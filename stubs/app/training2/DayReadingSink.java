package app.training2;

/** Stands for kotlin.reflect.KClassifier. */
public interface DayReadingSink {
}
