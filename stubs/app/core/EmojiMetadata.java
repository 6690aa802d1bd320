// Stands for emoji2's MetadataRepo, built from the typeface and its font's metadata.
package app.core;

import android.graphics.Typeface;

import androidx.emoji2.text.MetadataRepo;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class EmojiMetadata {
    public final MetadataRepo repo;

    public EmojiMetadata(Typeface typeface, ByteBuffer font) throws IOException {
        this.repo = MetadataRepo.create(typeface, font);
    }
}
