// Stands for Media3's GlObjectsProvider: wraps an allocated texture with its framebuffer.
package w1;

public interface TrimpUiUpdate {
    UploadTask createTexture(int texId, int width, int height) throws z1.GlException;
}
