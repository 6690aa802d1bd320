package app.reflect;

import app.constants.ClassLiteral;
import app.names.ClassRef;
import app.names.Identifier;

/** Stands for Kotlin reflection's annotation-argument visitor (metadata reading). */
public interface ArgumentVisitor {
    void onClassLiteral(Identifier name, ClassLiteral literal);

    ArgumentVisitor onAnnotation(Identifier name, ClassRef classRef);

    void onValue(Identifier name, Object value);

    ArrayArgumentVisitor getEntry(Identifier name);

    void onEnumValue(Identifier name, ClassRef enumClass, Identifier entryName);

    void registerEntry();
}
