package ta;

/** Stands for a kotlin-reflect deserialization class (shrunk name) that the deserialization-context part merged into RecordingRepository names; nothing in the app builds that part. Here: the member deserializer of a context. */
public class u_2 {
    public u_2(Object context) {
    }
}
