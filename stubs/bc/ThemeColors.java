// Stands for the emoji2/core helpers the font load step calls: TypefaceCompatUtil.mmap (mapFile)
// and the read of the font's metadata table (readMetadata).
package bc;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class ThemeColors {
    private ThemeColors() {
    }

    /** The font file mapped read-only, or null when it cannot be opened. */
    public static MappedByteBuffer mapFile(Context context, Uri uri) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return null;
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A view of the mapped font from its start, which MetadataRepo reads the meta table from. */
    public static ByteBuffer readMetadata(MappedByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        return view;
    }
}
