// coreA-stub
// Stand-in for ZXing's BitMatrix, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package matrix;

public interface BitMatrix {
}
