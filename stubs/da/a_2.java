package da;

/** Stands for a kotlin-reflect deserialization class (shrunk name) that the deserialization-context part merged into RecordingRepository names; nothing in the app builds that part. Here: the binary metadata version; b is the major and c the minor number. */
public class a_2 {
    public int b;
    public int c;
}
