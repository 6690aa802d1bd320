package app.loader;

import java.util.HashMap;

import app.reflect.ArgumentVisitor;

/** Stands for Kotlin reflection's annotation loader collecting the arguments of one annotation. */
public abstract class ArgumentCollector implements ArgumentVisitor {
    public Object arguments = new HashMap();
}
