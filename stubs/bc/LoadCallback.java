// Stands for emoji2's EmojiCompat.MetadataRepoLoaderCallback.
package bc;

public interface LoadCallback {
    void onLoaded(app.core.EmojiMetadata metadata);

    void onFailed(Throwable throwable);
}
