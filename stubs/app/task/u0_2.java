// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 Presentation: d(width, height) is createForWidthAndHeight with the default layout.
package app.task;

public final class u0_2 {
    public final int width;
    public final int height;

    private u0_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static u0_2 d(int width, int height) {
        return new u0_2(width, height);
    }
}
