/*
 * Gives DailyTrimp a fixed row height of 10 and per-segment widths. The constructor passes every
 * dimension to the superclass unchanged.
 */
package app.codec;

public final  class ChecksumTable extends DailyTrimp {
    @Override
    public final int segmentWidth(int segmentIndex) {

        // Indexes up to 8, negatives included, get one extra unit: index 8 gives 156, while index
        // 9 gives 155.
        int extraPixel = segmentIndex <= 8 ? 1 : 0;

        return 155 + extraPixel;
    }

    @Override
    public final int rowHeight() {
        return 10;
    }

    public ChecksumTable(boolean rectangular, int dataCapacity, int errorCodewords, int matrixWidth,
                         int matrixHeight, int dataRegions, int dataBlockSize, int errorBlockSize) {
        super(rectangular, dataCapacity, errorCodewords, matrixWidth, matrixHeight, dataRegions,
                dataBlockSize, errorBlockSize);
    }
}
