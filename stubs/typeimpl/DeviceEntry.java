package typeimpl;

import java.util.List;

import app.training2.DayReadingSink;
import runtime.TypeRef;

/** Stands for kotlin-reflect's KTypeImpl: a classifier with type arguments. */
@SuppressWarnings({"unchecked", "rawtypes"})
public interface DeviceEntry extends TypeRef {
    DayReadingSink classifier();

    List arguments();
}
