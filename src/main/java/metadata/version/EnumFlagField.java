/*
 * Packs a numbered enum entry into bits of a flags integer. The width comes from the entry count,
 * and getEntry takes the bits at the offset and returns the entry whose number matches, or null
 * when none does.
 */
package metadata.version;

import proto.NumberedEnum;

public final class EnumFlagField extends FlagField {
    public final NumberedEnum[] enumEntries;

    public EnumFlagField(int offset, NumberedEnum[] enumEntries) {
        super(offset, bitWidth(enumEntries));
        this.enumEntries = enumEntries;
    }

    // Number of bits needed to store the highest entry index
    private static int bitWidth(NumberedEnum[] enumEntries) {
        if (enumEntries == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'enumEntries' of kotlin/reflect/jvm/internal/impl/metadata/deserialization/Flags$EnumLiteFlagField.bitWidth must not be null");
        }
        // Five entries give max 4, binary 100, whose top set bit is 2, so the width is 3; one
        // entry gives width 1.
        int max = enumEntries.length - 1;
        if (max == 0) return 1;
        for (int i = 31; i >= 0; i--) {
            if (((1 << i) & max) == 0) continue;
            return i + 1;
        }
        throw new IllegalStateException("Empty enum: " + enumEntries.getClass());
    }

    public final Object getEntry(int flags) {
        int bitMask = (1 << width) - 1;
        // Width 3 at offset 4 masks 0b1110000, so flags 0b1100000 give id 6.
        int id = (flags & (bitMask << offset)) >> offset;
        for (Object entry : enumEntries) {
            if (((NumberedEnum) entry).getNumber() == id) return entry;
        }
        return null;
    }
}
