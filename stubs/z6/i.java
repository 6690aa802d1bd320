// coreA-stub, shaped by r2core
// Stand-in for ZXing's NotFoundException, merged into the app by the shrinker.
package z6;

public class i extends Exception {
}
