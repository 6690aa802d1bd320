// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Guava ImmutableList of Media3 AudioProcessors; a is the empty one.
package app.task;

public final class a1_2 {
    public static final a1_2 a = new a1_2();
}
