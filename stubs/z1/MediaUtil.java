// Stands for Media3's Assertions, GlUtil and Log helpers as the texture pool and the player
// message delivery call them.
package z1;

import android.opengl.GLES20;
import android.util.Log;

public final class MediaUtil {
    private MediaUtil() {
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    /** Texture sides must be positive and within GL_MAX_TEXTURE_SIZE. */
    public static void checkTextureSize(int width, int height) throws GlException {
        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        if (width <= 0 || height <= 0) {
            throw new GlException("width or height is not positive: " + width + "x" + height);
        }
        if (max[0] > 0 && (width > max[0] || height > max[0])) {
            throw new GlException("width or height is too large: " + width + "x" + height + " > " + max[0]);
        }
    }

    /** Collects every pending GL error into one exception. */
    public static void checkGlError() throws GlException {
        StringBuilder errors = null;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (errors == null) errors = new StringBuilder("glError: ");
            else errors.append('\n');
            errors.append("0x").append(Integer.toHexString(error));
        }
        if (errors != null) throw new GlException(errors.toString());
    }

    /** Binds the texture and sets its filter and clamp-to-edge wrapping. */
    public static void bindTexture(int target, int texId, int filter) throws GlException {
        GLES20.glBindTexture(target, texId);
        checkGlError();
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError();
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
