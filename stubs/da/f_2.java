package da;

/** Stands for a kotlin-reflect deserialization class (shrunk name) that the deserialization-context part merged into RecordingRepository names; nothing in the app builds that part. Here: the name resolver. */
public class f_2 {
}
