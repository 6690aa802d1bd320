package app.reflect;

/** Stands for Kotlin reflection's array-argument visitor. */
public interface ArrayArgumentVisitor {
}
