package app.ttml;

/** Stands for Media3's TTML span marking text to drop from a cue. */
public final class RemovableSpan {
}
