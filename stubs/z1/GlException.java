// Stands for Media3's GlUtil.GlException: an OpenGL call reported an error.
package z1;

public class GlException extends Exception {
    public GlException(String message) {
        super(message);
    }
}
