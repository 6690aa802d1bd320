// Stand-in for a Media3/Guava class under its shrunk name (media3-transformer and media3-effect are not
// served by the registry): only the members app.trends.ActionTask kind 14 (video conversion) calls.
// Media3 Composition (sequences, audio processors, effects, flags).
package s3;

public final class l_2 {
    public final k6.n0_2 sequences;
    public final x_2 effects;

    public l_2(k6.n0_2 sequences, app.task.a1_2 audioProcessors, x_2 effects, boolean transmuxAudio, boolean transmuxVideo) {
        this.sequences = sequences;
        this.effects = effects;
    }
}
