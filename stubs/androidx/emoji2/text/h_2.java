// Stands for emoji2's EmojiCompat.MetadataRepoLoader: a(callback) starts loading the metadata.
package androidx.emoji2.text;

public interface h_2 {
    void a(app.math.HealthUtils callback);
}
