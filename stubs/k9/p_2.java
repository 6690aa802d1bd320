package k9;

/** Stands for a kotlin-reflect deserialization class (shrunk name) that the deserialization-context part merged into RecordingRepository names; nothing in the app builds that part. Here: the containing declaration of a child context. */
public class p_2 extends h9.l_2 {
}
