package m4;

import java.util.List;

/** Stands for a kotlin-reflect deserialization class (shrunk name) that the deserialization-context part merged into RecordingRepository names; nothing in the app builds that part. Here: the type deserializer of a context. */
public class w_2 {
    public w_2(Object context, w_2 parent, List typeParameters, String debugName, String containerName) {
    }
}
