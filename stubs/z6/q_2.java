// coreA-stub
// Stand-in for an obfuscated library type (name given by the shrinker), merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package z6;

public interface q_2 extends barcode.BarcodeWriter {
    g7.b_2 f(String contents, z6.a_2 format, int width, int height) throws z6.r_2;
}
