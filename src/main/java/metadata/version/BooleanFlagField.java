/*
 * Reads the single bit at this field's offset of a flags integer as a Boolean.
 */
package metadata.version;

public final class BooleanFlagField extends FlagField {
    public final Boolean read(int flags) {
      return (1 << offset & flags) != 0;
    }

    public BooleanFlagField(int offset, int width) {
        super(offset, width);
    }
}
