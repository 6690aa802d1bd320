// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) common.util.GlUtil, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.gl;

import android.opengl.GLES20;

public final class GlHelper {
    private GlHelper() {
    }

    public static float[] identityMatrix() {
        float[] matrix = new float[16];
        android.opengl.Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    public static void setSurface(int framebuffer, int width, int height) throws GlException {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        checkError();
        GLES20.glViewport(0, 0, width, height);
        checkError();
    }

    public static void prepareDraw() throws GlException {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkError();
    }

    public static void applySize(Size size) {
        if (size.width <= 0 || size.height <= 0) {
            throw new IllegalArgumentException("empty viewport");
        }
    }

    public static void checkError() throws GlException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GlException("glError " + error);
        }
    }
}
