// coreA-stub, shaped by r2core
// Stand-in for ZXing's FormatException (a() = getFormatInstance), merged into the app by the shrinker.
package z6;

public class e_2 extends Exception {
    public static e_2 a() {
        return new e_2();
    }
}
