// r2core-stub
// Stand-in for Media3 (androidx.media3 effect/transformer) common.util.GlProgram, merged into app.core.DispatchHolder by the shrinker.
// Only the members DispatchHolder names; nothing in the app runs this path.
package app.task;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;

public class ModeSelector {
    public final int programId;
    private float[] vertices;

    public ModeSelector(Context context, String vertexShaderPath, String fragmentShaderPath) throws IOException {
        programId = GLES20.glCreateProgram();
        attach(GLES20.GL_VERTEX_SHADER, read(context, vertexShaderPath));
        attach(GLES20.GL_FRAGMENT_SHADER, read(context, fragmentShaderPath));
        // Compile and link status go unchecked here, where Media3's GlProgram throws a GlException
        // carrying the info log.
        GLES20.glLinkProgram(programId);
    }

    private static String read(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private void attach(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(programId, shader);
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public void setMatrix(String name, float[] matrix) {
        // Sets the uniform at once, where GlProgram stores it and applies it in
        // bindAttributesAndUniforms.
        GLES20.glUseProgram(programId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, name), 1, false, matrix, 0);
    }

    public void setTexture(int textureId, int unit, String name) {
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, name), unit);
    }

    public void setFloat(float value, String name) {
        GLES20.glUseProgram(programId);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, name), value);
    }

    public void use() {
        GLES20.glUseProgram(programId);
        // Only this attribute is bound, as four floats per vertex.
        int location = GLES20.glGetAttribLocation(programId, "aFramePosition");
        java.nio.FloatBuffer buffer = java.nio.ByteBuffer.allocateDirect(vertices.length * 4).order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        buffer.position(0);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 4, GLES20.GL_FLOAT, false, 0, buffer);
    }
}
