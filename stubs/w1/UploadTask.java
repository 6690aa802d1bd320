// Stands for Media3's GlTextureInfo: one texture, its framebuffer and size.
package w1;

import android.opengl.GLES20;

public class UploadTask {
    public final int texId;
    public final int fboId;
    public final int width;
    public final int height;

    public UploadTask(int texId, int fboId, int width, int height) {
        this.texId = texId;
        this.fboId = fboId;
        this.width = width;
        this.height = height;
    }

    /**
     * Frees only the texture and framebuffer, whereas Media3's GlTextureInfo also deletes its
     * renderbuffer.
     */
    public void release() throws z1.GlException {
        if (texId != -1) {
            GLES20.glDeleteTextures(1, new int[]{texId}, 0);
            z1.MediaUtil.checkGlError();
        }
        if (fboId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            z1.MediaUtil.checkGlError();
        }
    }
}
