package app.training2;

/** Stands for kotlin.reflect.KClass: the Java class behind it. */
public interface DayChartData extends DayReadingSink {
    Class javaClass();
}
