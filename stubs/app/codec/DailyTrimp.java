// coreA-stub
// Stand-in for ZXing's Data Matrix SymbolInfo, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.codec;

public class DailyTrimp {
    public DailyTrimp(boolean rectangular, int dataCapacity, int errorCodewords, int matrixWidth, int matrixHeight, int dataRegions, int dataBlockSize, int errorBlockSize) {
    }

    public int segmentWidth(int segmentIndex) {
        throw new UnsupportedOperationException();
    }

    public int rowHeight() {
        throw new UnsupportedOperationException();
    }
}
