package app.training2;

import java.lang.reflect.Type;

/** Stands for kotlin's TypeVariableImpl: a Java type for a Kotlin type parameter. */
public final class ParameterType implements Type {
    public final ParameterClassifier parameter;

    public ParameterType(ParameterClassifier parameter) {
        this.parameter = parameter;
    }

    @Override
    public String getTypeName() {
        return parameter.getName();
    }
}
