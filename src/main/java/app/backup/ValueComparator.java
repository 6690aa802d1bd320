/*
 * Orders values in one of five ways chosen by `kind`. Kind 0 orders byte arrays by length and then
 * by signed byte values. Kinds 1 to 3 order NameKey, LabelKey and TagKey objects by the natural
 * order of their key field, and any other kind orders LocalDate values chronologically. Because
 * the Comparator is raw, passing the wrong type throws ClassCastException.
 */
package app.backup;

import sortkeys.LabelKey;
import sortkeys.NameKey;
import sortkeys.TagKey;

import java.time.LocalDate;
import java.util.Comparator;

public final class ValueComparator implements Comparator {

    public final int kind;

    public ValueComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object any, Object any2) {

        switch (kind) {

            case 0:

                // Shorter arrays sort first; equal lengths compare byte by byte.
                byte[] barray = (byte[]) any;
                byte[] barray1 = (byte[]) any2;
                int result;
                if (barray.length == barray1.length) {
                    result = 0;
                    for (int count = 0; count < barray.length; ++count) {
                        byte b0 = barray[count];
                        byte b1 = barray1[count];
                        // Bytes are signed, so 0x80 (-128) sorts before 0x7F (127); the
                        // difference, at most 255 in size, cannot overflow an int.
                        if (b0 != b1) {
                            return b0 - b1;
                        }
                    }
                    return result;
                }
                // Lengths are non-negative, so the difference cannot overflow; for example,
                // lengths 3 and 5 give -2, and the shorter array sorts first.
                result = barray.length - barray1.length;
                return result;

            case 1:

                NameKey keyname = (NameKey) any;
                NameKey keyname1 = (NameKey) any2;
                return keyname.key.compareTo(keyname1.key);

            case 2:

                LabelKey keylabel = (LabelKey) any;
                LabelKey keylabel1 = (LabelKey) any2;
                return keylabel.key.compareTo(keylabel1.key);

            case 3:

                TagKey keytag = (TagKey) any;
                TagKey keytag1 = (TagKey) any2;
                return keytag.key.compareTo(keytag1.key);

            default:

                // Reached for every kind other than 0 to 3.
                return ((LocalDate)any).compareTo((LocalDate)any2);

        }
    }
}
