/*
 * Base for bit fields inside a flags integer, each holding its lowest bit offset and width. first
 * and next build one-bit boolean fields, each starting where the previous field ends.
 */
package metadata.version;

public abstract class FlagField {
    public static BooleanFlagField first() {
      return new BooleanFlagField(0, 1);
    }

    public static BooleanFlagField next(FlagField flag) {
      // A field at offset 3 with width 2 is followed by a field at offset 5.
      return new BooleanFlagField(flag.offset + flag.width, 1);
    }

    public final int offset;
    public final int width;

    public FlagField(int offset, int width) {
        this.offset = offset;
        this.width = width;
    }
}
