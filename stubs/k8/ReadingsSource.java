package k8;

import java.io.Serializable;

/** Stands for a Kotlin suspend lambda handed to the coroutine launcher. */
public interface ReadingsSource extends Serializable {
}
