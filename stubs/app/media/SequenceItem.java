package app.media;

/** Stands for Media3's EditedMediaItem in a sequence. */
public final class SequenceItem {
}
